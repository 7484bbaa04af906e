/*
 * Lets the app step the tabbed forecast view back or forward. A caller picks YESTERDAY or
 * TOMORROW, getUrl turns that into a javascript: URL, and loading that URL in the page runs the
 * stepping functions of DETAILPROGNOSE_JS. The script keeps its state on the page's document
 * object and in one script-level variable, highlightedStation, so stepping, station selection and
 * highlighting all share the selected tab id, the tab id list and the selected station id. The tab
 * and station functions read document.detailprognose_ids, detailprognose_type and
 * detailprognose_niederschlag, so the page must define these before any of them runs.
 */
package ch.welritra.meteoschweiz.parser;

import ch.welritra.meteoschweiz.ui.MultiDayWetterJSConnector;

/**
 * Base for pages that show one forecast tab at a time. It supplies the script that steps between
 * tabs and the connector through which that script reports whether stepping forward or back is
 * still possible. After a tab switch, the script carries the selected precipitation station over
 * to the new tab: it keeps the part of the station id before the first "_" and appends the new tab
 * id, so "S_a" becomes "S_b" on tab "b". Probability values show "&lt;5" when empty or 0 and
 * "&gt;95" when 100. The 10 mm and 30 mm rows are hidden when their value is empty or "0", but the
 * 1 mm row never is. The umbrella image is the open one when the 1 mm value is at least 50.
 * setSymbolActive adds or removes "_rollover" before ".gif" only when needed, so repeated calls
 * leave the image name unchanged.
 */
public abstract class MultiDayWetter extends Wetter {

    // Tab navigation script for the forecast page; reports the reiter state to wetterJSConnector.
    protected static final String DETAILPROGNOSE_JS = "function previousDetailprognoseTab(callback) {\n" +
            "  var currentIndex = 0;\n" +
            "  for (i = 0; i < document.detailprognose_ids.length; i++) {\n" +
            "    if (document.detailprognose_ids[i] == document.detailprognose_selected) {\n" +
            "      currentIndex = i;\n" +
            "    }\n" +
            "  }\n" +
            "\n" +
            "  var indexToShow = currentIndex - 1;\n" +
            "  if (indexToShow >= 0)\n" +
            "  \tselectDetailprognoseTab(document.detailprognose_ids[indexToShow]);\n" +
            "\n" +
            "  if (callback) {\n" +
            "    callback(indexToShow);\n" +
            "  }\n" +
            "}\n" +
            "\n" +
            "function nextDetailprognoseTab(callback) {\n" +
            "  var currentIndex = document.detailprognose_ids.length - 1;\n" +
            "  for (i = 0; i < document.detailprognose_ids.length; i++) {\n" +
            "    if (document.detailprognose_ids[i] == document.detailprognose_selected) {\n" +
            "      currentIndex = i;\n" +
            "    }\n" +
            "  }\n" +
            "\n" +
            "  var indexToShow = currentIndex + 1;\n" +
            "  if (indexToShow < document.detailprognose_ids.length)\n" +
            "  \tselectDetailprognoseTab(document.detailprognose_ids[indexToShow]);\n" +
            "\n" +
            "  if (callback) {\n" +
            "    callback(indexToShow);\n" +
            "  }\n" +
            "}\n" +
            "\n" +
            "function selectDetailprognoseTab(tabId, checkAm) {\n" +
            "  var currentTabId = document.detailprognose_selected;\n" +
            "\n" +
            "  var type = document.detailprognose_type;\n" +
            "  var mapElementToHide = document.getElementById(type + '_' + currentTabId);\n" +
            "  var mapElementToShow = document.getElementById(type + '_' + tabId);\n" +
            "  \n" +
            "  if (!mapElementToHide || !mapElementToShow)\n" +
            "\t{\n" +
            "\tif(!checkAm) {\n" +
            "\t\tif(tabId.indexOf(\"_\")>0 && !checkAm)\n" +
            "\t\t\tselectDetailprognoseTab(tabId.substring(0,tabId.indexOf(\"_\")));\n" +
            "\t\telse if(!checkAm)\n" +
            "\t\t{\n" +
            "\t\t\tif(!selectDetailprognoseTab(tabId+\"_am\",true))\n" +
            "\t\t\t\treturn selectDetailprognoseTab(tabId+\"_day\",true);\n" +
            "\t\t\treturn true;\n" +
            "\t\t}\n" +
            "\t}\n" +
            "\treturn false;\n" +
            "\t}\n" +
            "\n" +
            "  if(document.detailprognose_legend_v2) {\n" +
            "\tfor(var i in document.detailprognose_legend_v2) {\n" +
            "\t\tvar elemId = document.detailprognose_legend_v2[i];\n" +
            "\t    var elem = document.getElementById(\"legende_\"+elemId+\"symb\");\n" +
            "\t\tif(elemId == tabId) {\n" +
            "\t\t\telem.style.display = 'block';\n" +
            "\t\t} else {\n" +
            "\t\t\telem.style.display = 'none';\n" +
            "\t\t}\n" +
            "\t}\n" +
            "  }\n" +
            "  mapElementToHide.style.display = 'none';\n" +
            "  mapElementToShow.style.display = 'block';\n" +
            "\n" +
            "  var reiterElementToHide = document.getElementById('karten_reiter_' + currentTabId);\n" +
            "  var reiterElementToShow = document.getElementById('karten_reiter_' + tabId);\n" +
            "  if (reiterElementToHide && reiterElementToShow) {\n" +
            "    reiterElementToHide.className = 'karten_reiter thema_background_button';\n" +
            "    reiterElementToShow.className = 'karten_reiter thema_background_button selectedTab';\n" +
            "  }\n" +
            "\n" +
            "  var leftMostId = document.detailprognose_ids[0];\n" +
            "  var rightMostId = document.detailprognose_ids[document.detailprognose_ids.length - 1];\n" +
            "\n" +
            "  var forwardReiter = document.getElementById('forwardReiter');\n" +
            "  if (forwardReiter) {\n" +
            "    if (tabId == rightMostId) {\n" +
            "      forwardReiter.innerHTML = '<span class=\"stepforward_inactive\">&nbsp;</span>';\n" +
            "      forwardReiter.className = 'karten_reiter';\n" +
            "      wetterJSConnector.disableForwardReiter();\n" +
            "    } else {\n" +
            "      forwardReiter.innerHTML = '<a title=\"'+document.detailprognose_forward+'\" href=\"#\" onClick=\"nextDetailprognoseTab(); return false;\" class=\"thema_link stepforward\">&nbsp;</a>';\n" +
            "      forwardReiter.className = 'karten_reiter thema_background_button';\n" +
            "      wetterJSConnector.enableForwardReiter();\n" +
            "    }\n" +
            "  }\n" +
            "\n" +
            "  var backwardReiter = document.getElementById('backwardReiter');\n" +
            "  if (backwardReiter) {\n" +
            "    if (tabId == leftMostId) {\n" +
            "      backwardReiter.innerHTML = '<span class=\"stepback_inactive\">&nbsp;</span>';\n" +
            "      backwardReiter.className = 'karten_reiter';\n" +
            "      wetterJSConnector.disableBackwardReiter();\n" +
            "    } else {\n" +
            "      backwardReiter.innerHTML = '<a title=\"'+document.detailprognose_backward+'\" href=\"#\" onClick=\"previousDetailprognoseTab(); return false;\" class=\"thema_link stepback\">&nbsp;</a>';\n" +
            "      backwardReiter.className = 'karten_reiter thema_background_button';\n" +
            "      wetterJSConnector.enableBackwardReiter();\n" +
            "    }\n" +
            "  }\n" +
            "\n" +
            "  document.mycookie = 'detailprognose_selected=' + tabId + '; path=/';\n" +
            "  document.detailprognose_selected = tabId;\n" +
            "\n" +
            "  selectPreviouslySelectedStation(tabId);\n" +
            "  return true;\n" +
            "}\n" +
            "\n" +
            "function selectPreviouslySelectedStation(newLabel) {\n" +
            "  var selectedId = document.detailprognose_selectedNiederschlagStationId;\n" +
            "  if (!selectedId)\n" +
            "    return;\n" +
            "\t\n" +
            "  var newStationId = selectedId.substring(0,selectedId.indexOf(\"_\")) + '_' + newLabel;\n" +
            "  updateStationDetails(newStationId);\n" +
            "}\n" +
            "\n" +
            "function updateStationDetails(stationId) {\n" +
            "\tif(document.detailprognose_selectedNiederschlagStationId)\n" +
            "\t{\n" +
            "\t\tsetSymbolActive(document.detailprognose_selectedNiederschlagStationId, false);\n" +
            "\t}\n" +
            "\n" +
            "\tif(highlightedStation)\n" +
            "\t\tsetSymbolActive(highlightedStation, false);\n" +
            "\thighlightedStation = \"\";\n" +
            "\n" +
            "\n" +
            "\n" +
            "  if (!document.detailprognose_niederschlag[stationId])\n" +
            "\t{\n" +
            "\tvar label = stationId.substring(stationId.indexOf(\"_\")+1);\n" +
            "\tvar regionDetails = document.getElementById('regionDetails_' + label);  \n" +
            "\tregionDetails.style.display = 'none';\n" +
            "\tdocument.detailprognose_selectedNiederschlagStationId = stationId;\n" +
            "\tdocument.getElementById('regionDetails_schirm_' + label).src=\"/images/0.gif\";\n" +
            "    return;\n" +
            "\t}\n" +
            "\n" +
            "  setSymbolActive(stationId, true);\n" +
            "\n" +
            "  var data = document.detailprognose_niederschlag[stationId];\n" +
            "\n" +
            "  document.detailprognose_selectedNiederschlagStationId = stationId;\n" +
            "\n" +
            "  var regionDetails = document.getElementById('regionDetails_' + data.label);  \n" +
            "  regionDetails.style.display = 'block';\n" +
            "\n" +
            "  var regionName = document.getElementById('regionName_' + data.label);\n" +
            "  regionName.innerHTML = '<b>' + data.title + '</b>'\n" +
            "\n" +
            "  var windbalken1 = document.getElementById('windbalken1_' + data.label);\n" +
            "  windbalken1.className = 'windbalken windbalken_1mm windbalken_' + data.value1mm;\n" +
            "\n" +
            "  var windbalken10 = document.getElementById('windbalken10_' + data.label);\n" +
            "  windbalken10.className = 'windbalken windbalken_10mm windbalken_' + data.value10mm;\n" +
            "\n" +
            "  var windbalken30 = document.getElementById('windbalken30_' + data.label);\n" +
            "  windbalken30.className = 'windbalken windbalken_30mm windbalken_' + data.value30mm;  \n" +
            "\n" +
            "  if(+data.value1mm >= 50)\n" +
            "\tdocument.getElementById('regionDetails_schirm_' + data.label).src=\"/images/detailprognose/schirm_offen_rollover.gif\";\n" +
            "  else\n" +
            "\tdocument.getElementById('regionDetails_schirm_' + data.label).src=\"/images/detailprognose/schirm_geschlossen_rollover.gif\";\n" +
            "\n" +
            "  var val_1mm = document.getElementById('val_1mm_' + data.label);\n" +
            "\n" +
            "  setElem(data, \"1mm\");\n" +
            "  setElem(data, \"10mm\");\n" +
            "  setElem(data, \"30mm\");\n" +
            "}\n" +
            "\n" +
            "function setElem(data,label) {\n" +
            "\tvar val=0;\n" +
            "\tswitch(label)\n" +
            "\t{\n" +
            "\t\tcase \"1mm\":\n" +
            "\t\t\tval = data.value1mm;\n" +
            "\t\t\tbreak;\n" +
            "\t\tcase \"10mm\":\n" +
            "\t\t\tval = data.value10mm;\n" +
            "\t\t\tbreak;\n" +
            "\t\tcase \"30mm\":\n" +
            "\t\t\tval = data.value30mm;\n" +
            "\t\t\tbreak;\n" +
            "\t}\n" +
            "\n" +
            "\tif(label != \"1mm\" && (!val || val==\"0\"))\n" +
            "\t{\n" +
            "\t\tdocument.getElementById('p_'+ label +'_' + data.label).style.display='none';\n" +
            "\t\treturn;\n" +
            "\t}\n" +
            "\tdocument.getElementById('p_'+ label +'_' + data.label).style.display='block';\n" +
            "\tdocument.getElementById('val_'+ label +'_' + data.label).innerHTML = getText(val);\n" +
            "}\n" +
            "\n" +
            "function getText(val) {\n" +
            "\tif(!val || +val == 0)\n" +
            "\t\treturn \"&lt;5\";\n" +
            "\tif(+val == 100)\n" +
            "\t\treturn \"&gt;95\";\n" +
            "\treturn val;\n" +
            "}\n" +
            "\n" +
            "\n" +
            "\n" +
            "function clearStationDetails() {\n" +
            "  for (var stationId in document.detailprognose_niederschlag) {\n" +
            "    var data = document.detailprognose_niederschlag[stationId];\n" +
            "    var regionDetails = document.getElementById('regionDetails_' + data.label);  \n" +
            "    regionDetails.style.display = 'none';\n" +
            "  }\n" +
            "}\n" +
            "\n" +
            "var highlightedStation = \"\";\n" +
            "\n" +
            "function highlightStationDetails(stationId) {\n" +
            "\tif(highlightedStation && highlightedStation != document.detailprognose_selectedNiederschlagStationId)\n" +
            "\t\tdocument.getElementById('a_' + highlightedStation).className = \"icon\";\n" +
            "\n" +
            "\thighlightedStation = stationId;\n" +
            "\tsetSymbolActive(stationId, true);\n" +
            "}\n" +
            "\n" +
            "function unhighlightStationDetails(stationId) {\n" +
            "\tif(stationId == document.detailprognose_selectedNiederschlagStationId)\n" +
            "\t\treturn;\n" +
            "\n" +
            "\tif(highlightedStation && highlightedStation != document.detailprognose_selectedNiederschlagStationId)\n" +
            "\t\tsetSymbolActive(highlightedStation, false);\n" +
            "\n" +
            "\thighlightedStation = \"\";\n" +
            "\n" +
            "\tsetSymbolActive(stationId, false);\n" +
            "}\n" +
            "\n" +
            "function setSymbolActive(stationId, active)\n" +
            "{\n" +
            "\tvar elem = document.getElementById('a_' + stationId);\n" +
            "\tif(!elem)\n" +
            "\t\treturn;\n" +
            "\telem.className = active?\"icon active\":\"icon\";\n" +
            "\t\n" +
            "\telem = document.getElementById(\"img_\" + stationId);\n" +
            "\tvar src = elem.src;\n" +
            "\tif(active) {\n" +
            "\t\tif(src.indexOf(\"_rollover\") < 0)\n" +
            "\t\t\telem.src = src.substring(0,src.indexOf(\".gif\"))+\"_rollover.gif\";\n" +
            "\t} else {\n" +
            "\t\tif(src.indexOf(\"_rollover\") >= 0) {\n" +
            "\t\t\telem.src = src.substring(0,src.indexOf(\"_rollover\"))+\".gif\";\n" +
            "\t\t}\n" +
            "\t}\n" +
            "\n" +
            "}\n" +
            "\n" +
            "// funktion, die in onload aufgerufen wird\n" +
            "function moveWebcamPopUps() {\n" +
            "\tvar anch=window.location.hash;\n" +
            "\tif(anch && anch != \"#\")\n" +
            "\t\twindow.location.hash=anch;\n" +
            "\tvar cookie = document.mycookie;\n" +
            "\tvar pos = cookie.indexOf(\"detailprognose_selected=\");\n" +
            "\tif(pos >= 0)\n" +
            "\t\tcookie = cookie.substring(pos+24);\n" +
            "\telse\n" +
            "\t\treturn;\n" +
            "\n" +
            "\tvar pos = cookie.indexOf(\";\");\n" +
            "\tif(pos >= 0)\n" +
            "\t\tcookie = cookie.substring(0,pos);\n" +
            "\tselectDetailprognoseTab(cookie);\n" +
            "}";

    /**
     * Direction value for getUrl meaning one tab back. getUrl compares against this exact value,
     * so a computed offset such as -2 is rejected rather than stepping two tabs.
     */
    public static final int YESTERDAY = -1;
    /**
     * Direction value for getUrl meaning one tab forward; the explicit + sign has no effect and
     * the value is 1. Only this value and YESTERDAY are accepted by getUrl.
     */
    public static final int TOMORROW = +1;
    /**
     * One connector per page object, created with it and never reassigned, so getWetterJSConnector
     * returns the same instance every time. The script calls enableForwardReiter,
     * disableForwardReiter, enableBackwardReiter and disableBackwardReiter on a page global named
     * wetterJSConnector, and only when the forwardReiter or backwardReiter element exists. These
     * calls come after the map element and tab styles have already been switched, so if no object
     * exists under that name, the script stops with the new tab visible but the cookie and station
     * not yet updated.
     */
    private final MultiDayWetterJSConnector wetterJSConnector = new MultiDayWetterJSConnector();

    /**
     * Returns a javascript: URL rather than running any script, so the caller must load it into a
     * page that already contains DETAILPROGNOSE_JS. Both URLs call the step function without a
     * callback, so the index the script computes is never passed back. The enabled state of the
     * step buttons reaches the app only through the connector.
     */
    public String getUrl(int direction){
        String url;
        // Dispatch on the exact constant values. Every case breaks after setting url, so no case
        // falls through into another.
        switch (direction) {
            // previousDetailprognoseTab scans detailprognose_ids for
            // document.detailprognose_selected and starts from index 0 when nothing matches. With
            // ids ["a","b","c"] and "b" selected, it selects "a". With "a" selected, or with no
            // match, the target index is -1 and nothing changes. If an id appears twice, the later
            // match wins.
            case YESTERDAY: url = "javascript:previousDetailprognoseTab();"; break;
            // nextDetailprognoseTab starts from the last index when nothing matches, so an unknown
            // selection also leaves the page unchanged; with ["a","b","c"] and "b" selected, it
            // selects "c". When a map element is missing, selectDetailprognoseTab retries with the
            // part of the id before the first "_" ("x_y" becomes "x"). For ids without "_", it
            // tries id + "_am" and then id + "_day".
            case TOMORROW: url = "javascript:nextDetailprognoseTab();"; break;
            default:
                // Any value other than -1 or 1 throws IllegalArgumentException, e.g. 0 gives the
                // message "Invalid direction: 0", so a caller cannot get a URL that does nothing.
                throw new IllegalArgumentException("Invalid direction: " + direction);
        }
        // Each completed tab switch ends by writing "detailprognose_selected=<id>; path=/" to
        // document.mycookie, a plain document property and not document.cookie. moveWebcamPopUps
        // reads it back by taking the 24 characters of "detailprognose_selected=" as a prefix and
        // cutting at the next ";". For example, "detailprognose_selected=b; path=/" reselects "b".
        return url;
    }

    /**
     * Narrows the inherited return type to MultiDayWetterJSConnector, so callers get the
     * step-state methods without a cast.
     */
    @Override
    public MultiDayWetterJSConnector getWetterJSConnector() {
        // Returns the field created with this object, which is never null.
        return wetterJSConnector;
    }

}
