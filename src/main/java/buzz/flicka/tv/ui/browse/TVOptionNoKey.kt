/*
 * Function that returns null for any item it is given.
 */
package buzz.flicka.tv.ui.browse

object TVOptionNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
