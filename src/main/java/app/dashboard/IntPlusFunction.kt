/*
 * Adds two Ints as a reusable function object; sums wrap on overflow.
 */
package app.dashboard

internal class IntPlusFunction() : kotlin.Function2<Int, Int, Int> {
    override fun invoke(p1: Int, p2: Int): Int = p1 + p2
    companion object {
        val PLUS = IntPlusFunction()
    }

}
