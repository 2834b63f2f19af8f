/*
 * Stand-in for the CRM server (not the real server).
 */
package crmserver;

final class EntityHandler {

    private EntityHandler() {
    }

    static void register(Router router) {
    }
}
