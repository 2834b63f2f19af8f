/*
 * Stand-in for the CRM server (not the real server).
 */
package crmserver;

final class PersonalHandler {

    private PersonalHandler() {
    }

    static void register(Router router) {
    }
}
