package video.downloaderbrowser.app.util

import me.vd.lib.log.glog.GLog
import java.util.HashMap

object ReflectUtils {

    /**
     * Reads only fields declared on the object's own class, not inherited ones, and a null value
     * becomes "null".
     */
    fun toFieldMap(source: Any): HashMap<String, String> {
        val map: HashMap<String, String> = hashMapOf()
        for (field in source::class.java.declaredFields) {
            field.isAccessible = true
            map[field.name] = field[source].toString()
        }
        return map
    }

    // Copies each field declared by source's class into destination, reading the value through source's getter
    fun copyFields(destination: Any, source: Any) {
        // Copies only when destination is source's class or a subclass, so every field taken from
        // source exists on destination.
        if (source::class.java.isAssignableFrom(destination::class.java)) {
            for (field in source::class.java.declaredFields) {
                try {
                    // For example nonceStr gives getNonceStr.
                    val capFieldName = field.name[0].uppercaseChar().toString() + field.name.substring(1)
                    val getMethod = source::class.java.getDeclaredMethod("get${capFieldName}")
                    val value = getMethod.invoke(source)
                    field.isAccessible = true
                    field[destination] = value
                } catch (e: NoSuchFieldException) {
                    GLog.i("NoSuchFieldException = ${field.name}")
                } catch (e: NoSuchMethodException) {
                    GLog.i("NoSuchMethodException = ${field.name}")
                }
            }
        }
    }
}
