// Stand-in for a document mutation: key a set to value.
package w1

class h_2(val a: String, val value: Any?)
