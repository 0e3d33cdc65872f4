/*
 * Chooses the notification-permission step on SDK 33 and above: for a manual request, REQUEST, or
 * SETTINGS once asking is blocked; otherwise EXPLAIN once.
 */
package com.obnorix.staff

object NotificationPermissionPolicy {
    enum class Action { NONE, EXPLAIN, REQUEST, SETTINGS }
    fun action(sdk:Int, granted:Boolean, explained:Boolean, requestedBefore:Boolean, canAskAgain:Boolean, manual:Boolean): Action =
        if(sdk<33 || granted) Action.NONE else if(manual) {
            if(requestedBefore && !canAskAgain) Action.SETTINGS else Action.REQUEST
        } else if(explained) Action.NONE else Action.EXPLAIN
}
