/*
 * Stand-in for the CRM server (not the real server).
 */
package crmserver;

final class WorkspaceHandler {

    private WorkspaceHandler() {
    }

    static void register(Router router) {
    }
}
