package ch.welritra.meteoschweiz.parser;

/**
 * Multi-day forecast page rebuilt from the second datenprodukt block, with the detail-forecast tab
 * script inlined.
 */
public class LargeWetter extends MultiDayWetter
{
	private static final String DATENPRODUKT_START_MARKER = "<!-- datenprodukt";
	/**
	 * Takes the first entry of TextWetter.URL_LARGE_WETTER, one language-indexed set of string
	 * ids.
	 */
	public static final int[] URL_LARGE_WETTER = TextWetter.URL_LARGE_WETTER[0];

	@Override
	public String getURL() {
		return getString(URL_LARGE_WETTER);
	}

	@Override
	public int getWidth() {
		return 770;
	}

	@Override
	public int getHeight() {
		return 453;
	}

	@Override
	protected String parseWetter(String html) throws Exception {
		String result = null;

	    int datenproduktStart1 = html.indexOf(DATENPRODUKT_START_MARKER);
	    // A marker at offset 0 counts as missing, as does -1.
	    if(datenproduktStart1 > 0) {
    		int datenproduktEnd1 = html.indexOf("<!-- /datenprodukt/ -->", datenproduktStart1);
    		if(datenproduktEnd1 > datenproduktStart1) {
    			// The first block serves only as an anchor; only the second block reaches the
    			// output.
    			int datenproduktStart2 = html.indexOf(DATENPRODUKT_START_MARKER, datenproduktEnd1);
    			// Since this search starts after the first block's end, any hit is already past 0,
    			// so the check only rejects -1.
    			if(datenproduktStart2 > 0) {
        			// Searched from the document start, not from the second block; the substring
        			// below needs it after datenproduktStart2 or substring throws.
        			int legendStart = html.indexOf("<div id=\"legende_1symb");
	    			if(legendStart > 0) {
		    			int headStart = html.indexOf("<head>");
		    			if(headStart > 0 && headStart <= datenproduktStart1) {
		    				int headEnd = html.indexOf("</head>");
		    				if(headEnd > headStart && headEnd <= datenproduktStart1) {
		    					int bodyEnd = html.indexOf("</body>");
		    					// The legend and everything up to </body> are left out of the
		    					// output.
		    					if(bodyEnd >= legendStart) {
				    				StringBuilder sb = new StringBuilder();
				    				sb.append(html.substring(0, headStart));
				    				sb.append("<head><base href=\""+getBaseURL()+"\"/>");
				    				sb.append(html.substring(headStart + "<head>".length(), headEnd));
				    				sb.append("<body style=\"background: white; margin: 3px; \"><div id=\"content\">");
				    				// Inline copy of the tab and station script, so the page's
				    				// external detailprognose.js reference is removed below.
				    				sb.append("<script type=\"text/javascript\">")
				    				.append("function previousDetailprognoseTab(callback) {\n" + 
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
				    						"}")
		    				.append("</script>");

			    			// Covers the second block up to the legend; the external script tag is
			    			// dropped because its functions are inlined above.
			    			String data1 = html.substring(datenproduktStart2, legendStart).replace("<script type=\"text/javascript\" src=\"/js/detailprognose.js\"></script>", "");
			    			
			    			// Only the first h2, and only when it sits near the start of the
			    			// fragment.
			    			data1 = stripWetterUndTemperaturH2(data1);
			    			
			    			sb.append(data1);
			    			
				    		sb.append(getSourceLink());
				    		// Appends two closing div tags; the first closes the content div
				    		// opened above.
				    		sb.append("</div></div>");
				    		sb.append(html.substring(bodyEnd));
				    								    		
		    				result = sb.toString();
		    					}
		    				}
		    			}
		    		}
		    	}
		    }
	    }
		return result;
	}

	/**
	 * Removes the first h2 element only if it starts after offset 0 and before 1000, and its </h2>
	 * begins less than 200 characters after that start; otherwise returns the input unchanged.
	 */
	private String stripWetterUndTemperaturH2(String data1) {
		int wetterUndTemperaturStart = data1.indexOf("<h2");
		// With no <h2 the search starts from -1, which indexOf treats as 0; the start check below
		// then rejects it.
		int wetterUndTemperaturEnd = data1.indexOf("</h2>", wetterUndTemperaturStart);
		if(wetterUndTemperaturStart > 0 && wetterUndTemperaturStart < 1000 && wetterUndTemperaturEnd > wetterUndTemperaturStart &&
				wetterUndTemperaturEnd < wetterUndTemperaturStart + 200)
			data1 = data1.substring(0, wetterUndTemperaturStart) + 
					data1.substring(wetterUndTemperaturEnd + "</h2>".length());
		return data1;
	}
}
