package za.co.dorveren.carspin;

public final class R {
    private R() {
    }

    public static final class color {
        public static int blue = 2130968608;

        private color() {
        }
    }

    public static final class drawable {
        public static int icon = 2131099748;

        private drawable() {
        }
    }

    public static final class string {
        public static int service = 2131492900;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;

        private mipmap() {
        }
    }

    public static final class style {
        public static int App = 2131558405;
        public static int Camera = 2131558562;

        private style() {
        }
    }
}
