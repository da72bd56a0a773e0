// Stand-in for a query target: the collection path listened to.
package s1

data class C(val path: String)
