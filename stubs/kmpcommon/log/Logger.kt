// Stand-in for the maker's logging library (kmpcommon), which is not served: only the members this
// library calls. It writes to standard error.
package kmpcommon.log

class Logger(private val name: String) {
    enum class Level { WARN }

    fun fork(name: String): Logger = Logger("${this.name}/$name")

    fun log(level: Level, message: String, throwable: Throwable? = null) {
        System.err.println("$level [$name] $message")
        throwable?.printStackTrace()
    }
}
