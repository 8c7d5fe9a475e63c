/*
 * Comparator for gateway lists that puts every gateway that is not user-created ahead of every
 * user-created one; for example, it returns 1 when only A is user-created.
 */
package com.eltator.sase.activities;

import com.eltator.sase.models.entities.Gateway;

import java.util.Comparator;

// Orders gateways that are not user-created by descending priority
class GatewayPriorityComparator implements Comparator<Gateway> {
    final MainActivity mainActivity;

    GatewayPriorityComparator(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public int compare(Gateway gatewayA, Gateway gatewayB) {
        boolean userCreatedA = gatewayA.isUserCreatedGateway();
        boolean userCreatedB = gatewayB.isUserCreatedGateway();
        if (userCreatedA != userCreatedB) {
            return userCreatedA ? 1 : -1;
        }
        if (!userCreatedA) {
            // The arguments are swapped to get descending order: priorities 5 and 2 give
            // 2.compareTo(5) = -1, so 5 sorts first; two user-created gateways compare equal.
            return Integer.valueOf(gatewayB.getPriority()).compareTo(gatewayA.getPriority());
        }

        return 0;
    }
}
