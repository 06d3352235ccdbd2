/*
 * Reports RAM, internal storage and external storage sizes, in bytes, as one JsonObject. RAM comes
 * from the activity manager captured at construction. The two storage sections depend on StatFs
 * objects that the caller must supply through setDataStat and setStorageStat before calling
 * getMemoryInformation. A section whose source is missing is left out. Byte totals are block count
 * times block size, and subtraction gives the used amount.
 */
package com.tallatia.mobile.datasdk.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import com.google.gson.JsonObject
import java.text.DecimalFormat

class MemoryInformation(context: Context) {
    private var context: Context = context

    /**
     * Obtained once from the constructor's context. A later setContext replaces only the stored
     * context, not this manager.
     */
    private var activityManager: ActivityManager? = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    /**
     * Null until setDataStat is called. While it is null, getMemoryInformation leaves out the
     * internal memory section.
     */
    private var dataStat: StatFs? = null

    /**
     * Null until setStorageStat is called. While it is null, the external memory section is left
     * out.
     */
    private var storageStat: StatFs? = null

    fun getContext(): Context {
        return context
    }

    fun setContext(context: Context) {
        this.context = context
    }

    fun getDataStat(): StatFs? {
        return dataStat
    }

    fun setDataStat(dataStat: StatFs?) {
        this.dataStat = dataStat
    }

    fun getStorageStat(): StatFs? {
        return storageStat
    }

    fun setStorageStat(storageStat: StatFs?) {
        this.storageStat = storageStat
    }

    fun getAvailableInternalMemorySize(stat: StatFs): Long {
        // Block size is widened to Long before multiplying so the product cannot overflow Int. For
        // example, 4,096-byte blocks times 1,000,000 blocks is 4,096,000,000, above Int's maximum
        // of 2,147,483,647.
        val blockSize = stat.blockSize.toLong()
        val availableBlocks = stat.availableBlocks
        return availableBlocks * blockSize
    }

    fun getTotalInternalMemorySize(stat: StatFs): Long {
        val blockSize = stat.blockSize.toLong()
        val totalBlocks = stat.blockCount
        return totalBlocks * blockSize
    }

    fun getAvailableExternalMemorySize(stat: StatFs): Long {
        // Returns 0 when the primary external storage is not mounted. The check reads the platform
        // storage state, not the path behind stat. With unmounted storage, total and free are both
        // 0, so used is also 0.
        if (externalMemoryAvailable()) {
            val blockSize = stat.blockSize.toLong()
            val availableBlocks = stat.availableBlocks
            return availableBlocks * blockSize
        } else {
            return 0
        }
    }

    fun getTotalExternalMemorySize(stat: StatFs): Long {
        if (externalMemoryAvailable()) {
            val blockSize = stat.blockSize.toLong()
            val totalBlocks = stat.blockCount
            return totalBlocks * blockSize
        } else {
            return 0
        }
    }

    fun getMemoryInformation(): JsonObject {
        val jsonObject = JsonObject()

        /** MEMORY INFORMATION */
        val memoryInfo = ActivityManager.MemoryInfo()

        if (activityManager != null) {
            // getMemoryInfo fills memoryInfo in place, so totalMem and availMem are read only
            // after this call.
            activityManager?.getMemoryInfo(memoryInfo)

            val totalMemory = memoryInfo.totalMem

            val availableMemory = memoryInfo.availMem

            // Used RAM is derived, not read. For example, 4,000,000,000 total minus 1,500,000,000
            // available gives 2,500,000,000 bytes.
            val usedMemory = totalMemory - availableMemory

            /** RAM INFORMATION */
            val jsonRamInformation = JsonObject()

            jsonRamInformation.addProperty("total_ram_value", totalMemory)
            jsonRamInformation.addProperty("free_ram_value", availableMemory)
            jsonRamInformation.addProperty("used_ram_value", usedMemory)

            jsonObject.add("ram_information", jsonRamInformation)
        }


        if (dataStat != null) {

            /** INTERNAL MEMORY INFORMATION */
            val jsonInternalMemoryInformation = JsonObject()

            var totalInternalMemorySize = getTotalInternalMemorySize(dataStat!!)

            var availableInternalMemorySize = getAvailableInternalMemorySize(dataStat!!)

            jsonInternalMemoryInformation.addProperty("total_internal_value", totalInternalMemorySize)
            jsonInternalMemoryInformation.addProperty("free_internal_value", availableInternalMemorySize)
            // Available blocks count only space usable by applications and exclude reserved
            // blocks, so this used figure includes reserved space.
            jsonInternalMemoryInformation.addProperty("used_internal_value", totalInternalMemorySize - availableInternalMemorySize)

            jsonObject.add("internal_memory_information", jsonInternalMemoryInformation)
        }


        if (storageStat != null) {

            /** EXTERNAL MEMORY INFORMATION */
            val jsonExternalMemoryInformation = JsonObject()

            var totalExternalMemorySize = getTotalExternalMemorySize(storageStat!!)

            var availableExternalMemorySize = getAvailableExternalMemorySize(storageStat!!)

            jsonExternalMemoryInformation.addProperty("total_external_value", totalExternalMemorySize)
            jsonExternalMemoryInformation.addProperty("free_external_value", availableExternalMemorySize)
            jsonExternalMemoryInformation.addProperty("used_external_value", totalExternalMemorySize - availableExternalMemorySize)

            jsonObject.add("external_memory_information", jsonExternalMemoryInformation)
        }

        return jsonObject
    }

    private fun externalMemoryAvailable(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    private fun formatSize(size: Long): String {
        var sizes: Long = size
        var suffix: String? = null

        if (sizes >= 1024L) {
            suffix = " KB"
            sizes /= 1024L

            if (sizes >= 1024L) {
                suffix = " MB"
                sizes /= 1024L

                if (sizes >= 1024L) {
                    suffix = " GB"
                    sizes /= 1024L
                }
            }
        }

        val resultBuffer = StringBuilder(java.lang.Long.toString(sizes))
        var commaOffset = resultBuffer.length - 3

        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',')
            commaOffset -= 3
        }

        if (suffix != null) {
            resultBuffer.append(suffix)
        }

        return resultBuffer.toString()
    }

    private fun returnToDecimalPlaces(values: Long): String
        = DecimalFormat("#.00").format(values)


}
