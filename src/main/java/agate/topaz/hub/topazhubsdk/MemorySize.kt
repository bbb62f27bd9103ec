/*
 * Reads the first line of /proc/meminfo, takes its last number and formats it with up to two
 * decimals and a unit label; on an IOException, systemMemorySize is returned with its starting
 * value.
 */
package agate.topaz.hub.topazhubsdk

import java.io.IOException
import java.io.RandomAccessFile
import java.text.DecimalFormat
import java.util.regex.Pattern

class MemorySize() {

    // Reads the total RAM (first line of /proc/meminfo, in kB) and formats it.
    fun GetMemorySize(): String{

        var systemMemorySize:String = ""
        val df = DecimalFormat("#.##")

        try {

            val reader = RandomAccessFile("/proc/meminfo", "r")

            val line  = reader.readLine()

            val p = Pattern.compile("(\\d+)")
            val m = p.matcher(line)

            var memory = ""
            // Each find overwrites memory, so the last run of digits on the line wins.
            while (m.find()) {
                memory = m.group(1)
            }

            reader.close()

            val memoryKb = memory.toDouble()
            val kb = memoryKb / (1024)
            val mb = memoryKb / (1024 * 1024)
            val gb = memoryKb / 1073741824.0

            // The divisors are 1024, 1024² and 1073741824, labelled MB, GB and TB: 4000000 gives
            // mb 3.8147 and so "3.81 GB".
            if (gb > 1) {
                systemMemorySize = df.format(gb) + " TB"
            } else if (mb > 1) {
                systemMemorySize = df.format(mb) + " GB"
            } else if (kb > 1) {
                systemMemorySize = df.format(kb) + " MB"
            } else {
                systemMemorySize = df.format(memoryKb) + " KB"
            }

        } catch (ex: IOException) {
            ex.printStackTrace()
        }


        return systemMemorySize
    }


}
