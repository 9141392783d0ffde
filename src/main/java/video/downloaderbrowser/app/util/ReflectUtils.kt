package video.downloaderbrowser.app.util

import me.vd.lib.log.glog.GLog
import java.util.HashMap

object ReflectUtils {

    /**
     * Reads only fields declared on the object's own class, not inherited ones, and a null value
     * becomes "null".
     */
    fun toFieldMap(o: Any): HashMap<String, String> {
        val map: HashMap<String, String> = hashMapOf()
        for (f in o::class.java.declaredFields) {
            f.isAccessible = true
            map[f.name] = f[o].toString()
        }
        return map
    }

    // Copies each field declared by target's class into origin, reading the value through target's getter
    fun copyFields(origin: Any, target: Any) {
        // Copies only when origin is target's class or a subclass, so every field taken from
        // target exists on origin.
        if (target::class.java.isAssignableFrom(origin::class.java)) {
            for (f in target::class.java.declaredFields) {
                try {
                    // For example nonceStr gives getNonceStr.
                    val capFieldName = f.name[0].uppercaseChar().toString() + f.name.substring(1)
                    val getMethod = target::class.java.getDeclaredMethod("get${capFieldName}")
                    val value = getMethod.invoke(target)
                    f.isAccessible = true
                    f[origin] = value
                } catch (e: NoSuchFieldException) {
                    GLog.i("NoSuchFieldException = ${f.name}")
                } catch (e: NoSuchMethodException) {
                    GLog.i("NoSuchMethodException = ${f.name}")
                }
            }
        }
    }
}
