/*
 * Immutable pairing of a pending update action with an untyped model.
 */
package net.peldenex.momijicore.models.update

class UpdateEvent(
    pendingAction: PendingUpdateAction,
    model: Any,
) {
    val pendingAction: PendingUpdateAction = pendingAction
    val model: Any = model
}
