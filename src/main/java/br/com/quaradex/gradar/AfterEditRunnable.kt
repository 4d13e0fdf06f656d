/*
 * Reports an edit through afterEdit, then rebuilds the database page only if one is open.
 */
package br.com.quaradex.gradar

class AfterEditRunnable(private val owner: MainActivity, private val msg: String) : Runnable {
    override fun run() {
        owner.afterEdit(msg)
        if (owner.page != null) owner.openDbPage()
    }
}
