// Stand-in for the app's QuickJS host, which this library does not hold: it only records the MSE
// host attached to it.
package io.eltavan.quickjs

class QuickJsRuntime {
    var mseHost: Long = 0L
        private set
    var mseVtable: Long = 0L
        private set

    fun attachMseHost(host: Long, vtable: Long) {
        mseHost = host
        mseVtable = vtable
    }
}
