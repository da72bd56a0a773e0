// Stand-in for a type parameter: its name.
package z2

class L_2(val name: String)
