/*
 * Lists the kinds of level a container can show and says which kinds are singletons.
 */
package de.velnerex.crm.core.level;

public enum LevelType
{
    DEFAULT_COCKPIT,
    CLASSIC_COCKPIT,
    SINGLETON_MYCRM,
    SINGLETON_FAVORITES,
    SINGLETON_BROWSE_HISTORY,
    SINGLETON_DRAFTS,
    SINGLETON_SETTINGS,
    SINGLETON_CIRCUMSEARCH,
    SINGLETON_TASKLIST,
    ENTITY_COCKPIT,
    ENTITY,
    ENTITY_BOARD;

    /**
     * True for both cockpit types and for every SINGLETON_ constant, compared by name. A null type
     * throws.
     */
    public static boolean isSingleton(LevelType type)
    {
        return ((DEFAULT_COCKPIT.name().compareTo(type.name()) == 0)
                || (CLASSIC_COCKPIT.name().compareTo(type.name()) == 0)
                || (type.name().startsWith("SINGLETON")));
    }
}
