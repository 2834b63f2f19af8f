/*
 * Stand-in for the CRM server (not the real server).
 */
package crmserver;

final class DocumentHandler {

    private DocumentHandler() {
    }

    static void register(Router router) {
    }
}
