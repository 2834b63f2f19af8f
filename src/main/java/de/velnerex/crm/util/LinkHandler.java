/*
 * Turns CRM links into app actions. openLink sorts a link by its text into a settings link, a
 * search link or an entity link. parseLinkToStringArray then picks the matching regex, either the
 * custom-scheme form or the web-client form that starts with the configured server address, and
 * returns its match groups as a list. The handlers read fixed indices from that list. Search and
 * entity links become CommandItemParcelable commands run by a CommandSearchController, while
 * settings links are checked against the app version and written to the default shared
 * preferences.
 */
package de.velnerex.crm.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.module.commandsearch.CommandSearchController;
import de.velnerex.crm.module.commandsearch.CommandSearchStrategy;
import de.velnerex.crm.module.commandsearch.parcelable.CommandItemParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkHandler
{
    /**
     * Custom-scheme entity link: an optional scheme (word characters with an optional hyphen
     * part), '://', an optional quote, an optional 'ENTITY?' or 'ENTITY/?' marker, the entity
     * name, '&pk=' and a key running up to a quote or slash. The entity name falls in group 4 and
     * the key in group 5, the indices handleEntityLink reads.
     */
    private static final String ENTITY_LINK_REGEX = "(\\w+-?\\w?)?:\\/\\/('?)(ENTITY\\/?\\?)?(\\w+)?&pk=([^\\'\\/]+)('?)(\\/?)";
    /**
     * Web-client entity URL '<anything>/<segment>/link/<entity>/<key>', laid out so entity and key
     * again land in groups 4 and 5.
     */
    private static final String WEB_ENTITY_LINK_REGEX= "(.*)\\/([a-zA-Z\\-\\_]+)\\/(link)\\/(\\w+)\\/([^\\'\\/]+)('?)(\\/?)";

    private static final String SEARCH_LINK_REGEX = "(\\w+):\\/\\/('?)((?i)SEARCH)[&|?]([a-zA-Z0-9_]*)[&|?]pk=([^\\'\\/]+)('?)";
    /**
     * Web-client search URL '<anything>/<segment>/search/<entity>/<rest>': group 3 is the literal
     * 'search' and group 4 the entity.
     */
    private static final String WEB_SEARCH_LINK_REGEX = "(.*)\\/([a-zA-Z\\-\\_]+)\\/(search)\\/(\\w+)\\/(.*)";

    /**
     * Settings link with a server name, port digits (possibly none) and a 'digits.digits' version,
     * plus an optional '&autoLoginName=<name>' tail. Groups 4, 5 and 6 hold server, port and
     * version, and group 7 holds the whole tail or null.
     */
    private static final String SETTINGS_REGEX = "((\\w+-?\\w?)?:\\/\\/)((?i)APPSETTINGS)[&|?]serverName=(.*)&port=([0-9]*)&version=([0-9]+\\.[0-9]+)(&autoLoginName=(.+))?";
    /**
     * Web-client settings URL whose groups 4 to 7 line up with SETTINGS_REGEX, so applySettings
     * reads both forms the same way.
     */
    private static final String WEB_SETTINGS_REGEX = "(.*)\\/([a-zA-Z\\-\\_]+)\\/(appsettings)\\/serverName=(.*)&port=([0-9]*)&version=([0-9]+\\.[0-9]+)(&autoLoginName=(.+))?";

    public static void openLink(final CursorMainFragment mCursorMainFragment, final String link)
    {
        if(link == null)
        {
            return;
        }

        // The settings test is a plain substring check made before any parsing, so it wins over
        // search or entity words in the same link.
        if(link.toLowerCase().contains("appsettings"))
        {
            applySettings(mCursorMainFragment.getContext(), link);
        }
        else
        {
            ArrayList<String> linkGroups = LinkHandler.parseLinkToStringArray(link, mCursorMainFragment.getContext());
            String linkLC = link.toLowerCase();

            // An empty list means the chosen regex did not match. Links mentioning 'infoboard' or
            // 'client=mobileclient' are dropped without the invalid-link toast.
            if(linkGroups.size() == 0)
            {
                if(!linkLC.contains("infoboard") && !linkLC.contains("client=mobileclient"))
                {
                    Toast.makeText(mCursorMainFragment.getContext(), mCursorMainFragment.getResources().getString(R.string.linkHandling_invalid_message), Toast.LENGTH_LONG).show();
                }

                return;
            }

            try
            {
                // contains compares whole elements, so only a group exactly equal to 'SEARCH' or
                // 'search' (group 3 of a search match) selects the search branch.
                if(linkGroups.contains("SEARCH") || linkGroups.contains("search"))
                {
                    handleSearchLink(linkGroups, link, mCursorMainFragment);
                }
                else
                {
                    handleEntityLink(linkGroups, mCursorMainFragment);
                }
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs a CRM_BOOKMARK command, but only when the group-4 entity is known to the metadata of
     * the retained fragment found by tag. Otherwise the link is ignored without feedback. The
     * group-5 key is URL-decoded, so 'A%2F1' becomes 'A/1'.
     */
    private static void handleEntityLink(ArrayList<String> linkGroups, CursorMainFragment mCursorMainFragment) throws UnsupportedEncodingException
    {
        RetainedFragment mRetainedFragment = (RetainedFragment) mCursorMainFragment.getActivity().getSupportFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");

        if(EntityMetaDataLogicController.isAvailable(linkGroups.get(4), mRetainedFragment))
        {
            CommandItemParcelable command = new CommandItemParcelable();
            command.actionType = CommandSearchStrategy.CRM_BOOKMARK.name();
            command.entity = linkGroups.get(4);
            command.id = URLDecoder.decode(linkGroups.get(5), "UTF-8");
            command.displayName = EntityMetaDataLogicController.resolveEntityMetaData(mRetainedFragment, command.entity).displayName;

            // The RetainedVO hands the controller the main fragment, the fragment its level pager
            // currently shows, and its retained fragment.
            AbstractLevelFragment.RetainedVO retainedVO = new AbstractLevelFragment.RetainedVO();
            retainedVO.mCursorMainFragment = mCursorMainFragment;
            retainedVO.mLevelContainerFragment = mCursorMainFragment.mLevelContainerPagerAdapter.getCurrentFragment();
            retainedVO.mRetainedFragment = mCursorMainFragment.mRetainedFragment;
            // valueOf recovers the strategy from actionType, which must therefore hold an exact
            // CommandSearchStrategy constant name or IllegalArgumentException is thrown.
            new CommandSearchController(CommandSearchStrategy.valueOf(command.actionType)).doAction(command, retainedVO);
        }
    }

    private static void handleSearchLink(ArrayList<String> linkGroups, String link, CursorMainFragment mCursorMainFragment) throws UnsupportedEncodingException
    {
        // Group 0, the whole match, decides the form. Web-client URLs carry the entity id itself
        // in group 4, while custom-scheme links carry a name that resolveEntityId turns into an
        // id.
        boolean isWebclient = isWebClientUrl(linkGroups.get(0), mCursorMainFragment.getContext());

        CommandItemParcelable command = new CommandItemParcelable();
        command.actionType = CommandSearchStrategy.CRM_SEARCH.name();
        command.entity = isWebclient ? linkGroups.get(4) : EntityMetaDataLogicController.resolveEntityId(linkGroups.get(4), mCursorMainFragment.mRetainedFragment);
        command.metaInfo = new HashMap<>();
        // The whole link, URL-decoded, travels with the command under 'searchLink'. The display
        // name stays null when no metadata is found.
        command.metaInfo.put("searchLink", URLDecoder.decode(link, "UTF-8"));
        EntityMetaDataParcelable entityMetaDataParcelable = EntityMetaDataLogicController.resolveEntityMetaData(mCursorMainFragment.mRetainedFragment, command.entity);
        command.displayName = entityMetaDataParcelable != null ? entityMetaDataParcelable.displayName : null;

        AbstractLevelFragment.RetainedVO retainedVO = new AbstractLevelFragment.RetainedVO();
        retainedVO.mCursorMainFragment = mCursorMainFragment;
        retainedVO.mLevelContainerFragment = mCursorMainFragment.mLevelContainerPagerAdapter.getCurrentFragment();
        retainedVO.mRetainedFragment = mCursorMainFragment.mRetainedFragment;
        new CommandSearchController(CommandSearchStrategy.valueOf(command.actionType)).doAction(command, retainedVO);
    }

    /**
     * Returns true only when the link parsed and its version equals the app_version resource. A
     * parse failure shows the scan-error toast, a version mismatch shows a toast naming the link's
     * version, and a null link returns false silently.
     */
    public static boolean applySettings(Context context, String link)
    {
        if(link != null)
        {
            ArrayList<String> linkGroups = LinkHandler.parseLinkToStringArray(link, context);
            if (linkGroups.size() > 0)
            {
                String version = linkGroups.get(6);

                if(context.getResources().getString(R.string.app_version).equals(version))
                {
                    //the app version matches, so we can edit these settings
                    String serverName = linkGroups.get(4);
                    String serverPortRange = linkGroups.get(5);

                    // Each value gets its own editor and asynchronous apply(). serverPortRange may
                    // be an empty string, since the port pattern allows zero digits.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverName", serverName).apply();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverPortRange", serverPortRange).apply();

                    //autoLogin values are optional, so we have to check first
                    if(linkGroups.size() > 7)
                    {
                        String autoLogin = linkGroups.get(7);
                        // A matched link always yields eight entries, so the null test is what
                        // detects a missing tail. substring(15) strips the 15-character
                        // '&autoLoginName=' prefix: '&autoLoginName=a%20b' gives 'a b' after
                        // decoding.
                        if (autoLogin != null && autoLogin.length() > 15)
                        {
                            String autoLoginName = autoLogin.substring(15);
                            try
                            {
                                autoLoginName = URLDecoder.decode(autoLoginName, "UTF-8");
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                e.printStackTrace();
                            }
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StringConstants.PREF_KEY_ENTERED_USERNAME, autoLoginName).apply();
                        }
                        else
                        {
                            // With no name the entered username is overwritten with an empty
                            // string, so a name from an earlier link does not survive.
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StringConstants.PREF_KEY_ENTERED_USERNAME, "").apply();
                        }
                    }
                    else
                    {
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StringConstants.PREF_KEY_ENTERED_USERNAME, "").apply();
                    }

                    return true;
                } else
                {
                    Toast.makeText(context, context.getResources().getString(R.string.loginView_qrCode_version_error, version), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(context, context.getResources().getString(R.string.loginView_qrCode_scan_error), Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    /**
     * Picks the regex by words in the lowercased link: 'search' first, then 'entity' or
     * 'webclient/link', and settings otherwise. Within each kind it chooses the web-client form
     * when the link has the web-client prefix. Returns the groups of the first match, or an empty
     * list when nothing matches.
     */
    private static ArrayList<String> parseLinkToStringArray(String link, Context context)
    {
        Pattern linkFormat;
        if(link.toLowerCase().contains("search"))
        {
            linkFormat = isWebClientUrl(link, context) ? Pattern.compile(WEB_SEARCH_LINK_REGEX) : Pattern.compile(SEARCH_LINK_REGEX);
        }
        else if(link.toLowerCase().contains("entity")|| link.toLowerCase().contains("webclient/link"))
        {
            linkFormat = isWebClientUrl(link, context) ? Pattern.compile(WEB_ENTITY_LINK_REGEX) : Pattern.compile(ENTITY_LINK_REGEX);
        }
        else
        {
            linkFormat = isWebClientSettingsUrl(link) ? Pattern.compile(WEB_SETTINGS_REGEX) : Pattern.compile(SETTINGS_REGEX);
        }

        Matcher m = linkFormat.matcher(link);
        ArrayList<String> linkGroups = new ArrayList<>(m.groupCount());
        if(m.find())
        {
            // The loop copies groups 0 to groupCount()-1, so list index i is group number i, group
            // 0 is the whole match, and each pattern's last group is not in the list.
            for (int i = 0; i < m.groupCount(); i++)
            {
                linkGroups.add(m.group(i));
            }
        }

        return linkGroups;
    }

    /**
     * True for the app's custom scheme prefixes, for links starting with the web-client address
     * and for web settings URLs. The link must not be null, since it is lowercased first.
     */
    public static boolean isCrmLink(String link, Context context)
    {
        link = link.toLowerCase();
        return link.startsWith("evijet") || link.startsWith("carmen") || link.startsWith("helvis") || link.startsWith("inhouse") || link.startsWith("cursor-crm") ||
                isWebClientUrl(link,context) || isWebClientSettingsUrl(link);
    }

    private static boolean isWebClientUrl(String link, Context context) {
        link = link.toLowerCase();
        String serverUrl = ConnectionSettings.getServerUrl(context).toLowerCase();
        String webclientUrl = serverUrl.substring(0,serverUrl.lastIndexOf(":"));
        String webclientHttp1 = webclientUrl.replace("https", "http");

        return  link.startsWith(webclientUrl) || link.startsWith(webclientHttp1);
    }
    /**
     * Recognises web settings URLs by the '/appsettings/servername=' text alone, in any case.
     */
    private static boolean isWebClientSettingsUrl(String link)
    {
        return link.toLowerCase().contains("/appsettings/servername=");
    }
}
