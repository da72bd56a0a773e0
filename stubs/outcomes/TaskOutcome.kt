// Stand-in for the result object a background task hands to its waiting task.
package outcomes

class TaskOutcome(val value: Any?)
