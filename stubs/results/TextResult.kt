// Stand-in for a result carrying a text.
package results

class TextResult(val text: String)
