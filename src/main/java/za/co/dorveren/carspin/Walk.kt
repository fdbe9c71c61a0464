/*
 * Keeps each walk as a folder under "walks" in the given directory, named by its start time in
 * milliseconds. Shots are numbered jpg files: next names the following one from the count of
 * non-empty shots, and undo deletes the highest-named one. finish writes the name and a "left"
 * marker, which photos checks to reverse its order.
 */
package za.co.dorveren.carspin

import java.io.File

/** One walk around one car, on disk. */
class Walk(val folder: File) {

    val name: String
        get() = File(folder, "name").takeIf { it.exists() }?.readText()?.takeIf { it.isNotBlank() } ?: "Car"

    /** The spin id stored with this walk, or null when none has been written. */
    var spinId: String?
        get() = File(folder, "spin").takeIf { it.exists() }?.readText()
        set(value) {
            val file = File(folder, "spin")
            if (value == null) file.delete() else file.writeText(value)
        }

    /** Non-empty shots in name order, reversed when the walk went to the left. */
    val photos: List<File>
        get() {
            val all = folder.listFiles { f -> f.name.endsWith(".jpg") && f.length() > 0 }
                ?.sortedBy { it.name } ?: emptyList()
            return if (File(folder, "left").exists()) all.reversed() else all
        }

    /**
     * With five non-empty shots this gives 005.jpg; an empty file is not counted, so its name is
     * handed out again.
     */
    fun next(): File = File(folder, "%03d.jpg".format(photos.size))

    fun undo() {
        folder.listFiles { f -> f.name.endsWith(".jpg") }?.maxByOrNull { it.name }?.delete()
    }

    fun finish(name: String, toTheLeft: Boolean) {
        File(folder, "name").writeText(name)
        // Only the marker's presence matters; its content is never read.
        if (toTheLeft) File(folder, "left").writeText("") else File(folder, "left").delete()
    }

    fun delete() = folder.deleteRecursively()

    companion object {
        private fun root(files: File) = File(files, "walks").apply { mkdirs() }

        fun start(files: File) = Walk(File(root(files), System.currentTimeMillis().toString()).apply { mkdirs() })

        /** Walks left on the phone, newest first. */
        fun waiting(files: File): List<Walk> =
            root(files).listFiles()?.sortedByDescending { it.name }?.map { Walk(it) } ?: emptyList()
    }
}

/** Shots around the car per take. */
const val SHOTS = 24

/** The fewest shots a walk should have. */
const val FEWEST = 8
