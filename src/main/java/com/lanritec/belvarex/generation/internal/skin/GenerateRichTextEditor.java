/*
 * Appends to cssDoc a block of CSS rules that theme one named rich text editor, using the id
 * selector #rte-<name> for the editor frame and the class selector .rte-<name> for its dialogs.
 * The body background of localPage sets the colors. A none or solid option derives shades from one
 * base color, and a gradient option derives them from its start and end colors, each shade coming
 * from getChameleon with a fixed factor. All shades are computed first, and the rules then reuse
 * them, with basenewgrd rebuilt before each gradient rule.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

public final class GenerateRichTextEditor extends SkinUtilities
{
  private static final String VERSION = ModuleVersion.register("$Id: GenerateRichTextEditor.java 188920 2016-04-22 15:44:27Z PatExample $");

  public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
	  // The name becomes the selector suffix, lowercased with spaces turned to underscores, so
	  // "Rich Text" gives #rte-rich_text, and the marker comments show it uppercased as RICH_TEXT.
	  String pyName=localPage.getString(".pyName").toLowerCase().replace(' ', '_');
	  ClipboardPage bodyBgPage=localPage.getPage(".pyStyles(Body).pyBackground(Default)");
	  String pyBgOption=CSSGen.pzGetCSSPropertyValue(skinPage, cssCache,bodyBgPage, ".pyOption");
	
	 
	  // These are the defaults when bodyBgPage is null. Every gradient string ends in ");" because
	  // it closes the "linear-gradient(" opened at the append, so the default rule reads
	  // "linear-gradient(to top, #f5f5f5, #cfd1cf);".
	  String pyDirection="to top"; 
	  String bgColor="#cfd1cf";
	  String basenewgrd = "to top, #f5f5f5, "+bgColor+");";
	  String chromeStart="#FFFFFF";
	  // These shades stay empty strings unless a none, solid or gradient option below assigns
	  // them.
	  String chromeEnd="";
	  String toolbarStart ="";
	  String toolbarEnd ="";
	  String borderColor ="";
	  String gradFrom ="";
	  String gradTo ="";
	  String hoverStart ="";
	  String hoverEnd ="";
	  String buttonOnStart="";
	  String buttonOnEnd="";
	  String resizer="";
	  String menubuttonIconHover="";


	  // Derive the editor colors from the body background of the skin
	  if(bodyBgPage!=null){ 
		  // For "none", the shades are derived from the default #cfd1cf. For "solid", they are
		  // derived from the skin's .pyColor.
		  if(pyBgOption.equalsIgnoreCase("none")||pyBgOption.equalsIgnoreCase("solid")){
			  if(!pyBgOption.equalsIgnoreCase("none"))
				  bgColor= CSSGen.pzGetCSSPropertyValue(skinPage, cssCache,bodyBgPage, ".pyColor");
			  // Each shade is the base color passed through getChameleon. The border and resizer
			  // use negative factors and the fills use positive ones.
			  borderColor = getChameleon(bgColor,-0.1);
			  chromeStart = getChameleon(bgColor,0.9);
			  chromeEnd=  bgColor;
			  toolbarStart ="#FFFFFF";
			  toolbarEnd =getChameleon(bgColor,0.7);
			  hoverStart =getChameleon(bgColor,0.8);
			  hoverEnd =getChameleon(bgColor,0.5);
			  buttonOnStart=getChameleon(bgColor,0.6);
			  buttonOnEnd=getChameleon(bgColor,0.7);
			  resizer=getChameleon(bgColor,-0.4);
			  menubuttonIconHover=getChameleon(bgColor,0.3);
		  }else if(pyBgOption.equalsIgnoreCase("gradient")){
			  // Only the value "horizontal" gives "to left". Any other direction falls back to "to
			  // top".
			  pyDirection=CSSGen.pzGetCSSPropertyValue(skinPage, cssCache,bodyBgPage, ".pyGradient.pyDirection").equalsIgnoreCase("horizontal")?"to left":"to top"; 
			  gradFrom=CSSGen.pzGetCSSPropertyValue(skinPage, cssCache,bodyBgPage, ".pyGradient.pyStartColor");
			  gradTo=  CSSGen.pzGetCSSPropertyValue(skinPage, cssCache,bodyBgPage, ".pyGradient.pyEndColor");
			  // Start-side shades come from the gradient's start color, and end-side shades and
			  // the border come from its end color.
			  borderColor = getChameleon(gradTo,-0.1);
			  chromeStart =  gradFrom;
			  chromeEnd= gradTo;
			  toolbarStart =getChameleon(gradFrom,0.9);
			  toolbarEnd =getChameleon(gradTo,0.7);
			  hoverStart =getChameleon(gradFrom,0.8);
			  hoverEnd =getChameleon(gradTo,0.5);
			  buttonOnStart=getChameleon(gradFrom,0.6);
			  buttonOnEnd=getChameleon(gradTo,0.7);
			  resizer=getChameleon(gradTo,-0.4);
			  menubuttonIconHover=getChameleon(gradFrom,0.3);
		  }
		  // The top and bottom gradient switches to the chrome colors only for a recognised
		  // option. For any other option it keeps the default "to top, #f5f5f5, #cfd1cf);".
		  if(pyBgOption.equalsIgnoreCase("none")||pyBgOption.equalsIgnoreCase("solid")||pyBgOption.equalsIgnoreCase("gradient"))
			  basenewgrd = pyDirection+", "+chromeStart+", "+chromeEnd+");";
	  }
  
	  // START and END marker comments bracket the block, so one editor format's rules can be found
	  // in the combined stylesheet.
	  cssDoc.append("\n/***** RTE FORMAT : RTE-" + pyName.toUpperCase() + " START *****/\n");
	  cssDoc.append("\n#rte-"+pyName+" .cke_top,#rte-"+pyName+" .cke_bottom{");
	  cssDoc.append("\n\tbackground: linear-gradient(").append(basenewgrd);
	  cssDoc.append("\n}");
	  cssDoc.append("\n#rte-"+pyName+" .cke_chrome {");
	  cssDoc.append("\n\tborder:1px solid "+borderColor+";");
	  cssDoc.append("\n}");
	  cssDoc.append("\n#rte-"+pyName+" .cke_top{");
	  cssDoc.append("\n\tborder-bottom:1px solid "+borderColor+";");
	  cssDoc.append("\n}");
	  cssDoc.append("\n#rte-"+pyName+" .cke_bottom{");
	  cssDoc.append("\n\tborder-top:1px solid "+borderColor+";");
	  cssDoc.append("\n}");
	  
	  // basenewgrd is overwritten before each gradient rule, so the value appended is always the
	  // pair just set here.
	  basenewgrd = pyDirection+", "+toolbarStart+", "+toolbarEnd+");";
	  cssDoc.append("\n#rte-"+pyName+" .cke_toolgroup ,#rte-"+pyName+" .cke_combo_button{");
	  cssDoc.append("\n\tbackground: linear-gradient(").append(basenewgrd);
	  cssDoc.append("\n\tborder:1px solid "+borderColor+";");
	  cssDoc.append("\n}");
	  
	  basenewgrd = pyDirection+", "+hoverStart+", "+hoverEnd+");";
	  // One hover/focus gradient covers both the toolbar buttons and the combo buttons. The next
	  // rule adds the border only to the combo buttons.
	  cssDoc.append("\n#rte-"+pyName+" a.cke_button_off:hover ,#rte-"+pyName+" a.cke_button_off:active ,#rte-"+pyName+" a.cke_button_off:focus , #rte-"+pyName+" a.cke_combo_button:hover ," +
	  		"#rte-"+pyName+" a.cke_combo_button:focus , #rte-"+pyName+" .cke_combo_off a.cke_combo_button:hover , #rte-"+pyName+" .cke_combo_off a.cke_combo_button:focus , #rte-"+pyName+" .cke_combo_on a.cke_combo_button {");
	  cssDoc.append("\n\tbackground: linear-gradient(").append(basenewgrd);
	  cssDoc.append("\n}");
	  cssDoc.append("\n#rte-"+pyName+" a.cke_combo_button:hover ,#rte-"+pyName+" a.cke_combo_button:focus ,#rte-"+pyName+" .cke_combo_on a.cke_combo_button {");
	  cssDoc.append("\n\tborder:1px solid "+borderColor+";");
	  cssDoc.append("\n}");
	  
	  
	  basenewgrd = pyDirection+", "+buttonOnStart+", "+buttonOnEnd+");";
	  cssDoc.append("\n#rte-"+pyName+" .cke_button_on {");
	  cssDoc.append("\n\tbackground: linear-gradient(").append(basenewgrd);
	  cssDoc.append("\n}");
		
	  cssDoc.append("\n#rte-"+pyName+" .cke_resizer {");
	  // No semicolon is needed because this is the block's last declaration before the closing
	  // brace.
	  cssDoc.append("\n\tborder-right-color:").append(resizer);
	  cssDoc.append("\n}");
	  
	  basenewgrd = pyDirection+", "+toolbarStart+", "+toolbarEnd+");";
	  cssDoc.append("\n#rte-"+pyName+" .cke_panel_grouptitle{");
	  cssDoc.append("\n\tbackground: linear-gradient(").append(basenewgrd);
	  cssDoc.append("\n\tborder-color:"+borderColor);
	  cssDoc.append("\n}");
	  cssDoc.append("\n#rte-"+pyName+" .cke_menubutton_icon,#rte-"+pyName+" .cke_menuseparator{");
	  cssDoc.append("\n\tbackground-color:"+hoverEnd);
	  cssDoc.append("\n}");
	  cssDoc.append("\n#rte-"+pyName+" .cke_menubutton:hover .cke_menubutton_icon, #rte-"+pyName+" .cke_menubutton:focus .cke_menubutton_icon, #rte-"+pyName+" .cke_menubutton:active .cke_menubutton_icon{");
	  cssDoc.append("\n\tbackground-color:"+menubuttonIconHover);
	  cssDoc.append("\n}");
	  
	  cssDoc.append("\n#rte-"+pyName+" a:hover.cke_colorbox, #rte-"+pyName+" a:focus.cke_colorbox,#rte-"+pyName+" a:active.cke_colorbox{");
	  cssDoc.append("\n\tborder-color:"+borderColor);
	  cssDoc.append("\n}");
	  cssDoc.append("\n#rte-"+pyName+" a:hover.cke_colorauto,#rte-"+pyName+" a:hover.cke_colormore,#rte-"+pyName+" a:focus.cke_colorauto,#rte-"+pyName+" a:focus.cke_colormore,#rte-"+pyName+" a:active.cke_colorauto,#rte-"+pyName+" a:active.cke_colormore{");
	  cssDoc.append("\n\tbackground-color:"+hoverStart+";");
	  cssDoc.append("\n\tborder-color:"+borderColor);
	  cssDoc.append("\n}");
	  
	  
	  basenewgrd = pyDirection+", "+chromeStart+", "+chromeEnd+");";
	  // Dialog rules use the .rte- class selector rather than the #rte- id used for the editor
	  // frame.
	  cssDoc.append("\n.rte-"+pyName+" .cke_dialog_title{");
	  cssDoc.append("\n\tbackground: linear-gradient(").append(basenewgrd);
	  cssDoc.append("\n\tborder-bottom-color:"+borderColor);
	  cssDoc.append("\n}");
	  
	  basenewgrd = pyDirection+", "+chromeStart+", "+chromeEnd+");";
	  cssDoc.append("\n.rte-"+pyName+" .cke_dialog_footer{");
	  cssDoc.append("\n\tbackground: linear-gradient(").append(basenewgrd);
	  cssDoc.append("\n\toutline-color:"+borderColor+";");
	  cssDoc.append("\n\tborder-top-color:"+borderColor);
	  cssDoc.append("\n}");
	  
	  
	  basenewgrd = pyDirection+", "+toolbarStart+", "+toolbarEnd+");";
	  cssDoc.append("\n.rte-"+pyName+" .cke_dialog_tab{");
	  cssDoc.append("\n\tbackground: linear-gradient(").append(basenewgrd);
	  cssDoc.append("\n\tborder-color:"+borderColor);
	  cssDoc.append("\n}");
	  
	  basenewgrd = pyDirection+", "+hoverStart+", "+hoverEnd+");";
	  cssDoc.append("\n.rte-"+pyName+" .cke_dialog_tab:hover{");
	  cssDoc.append("\n\tbackground: linear-gradient(").append(basenewgrd);
	  cssDoc.append("\n}");
	  
	  cssDoc.append("\n.rte-"+pyName+" .cke_dialog_contents{");
	  cssDoc.append("\n\tborder-top-color:"+borderColor);
	  cssDoc.append("\n}");
	  
	  // The selected tab is fixed to plain white whatever the skin colors, and its bottom border
	  // is white too.
	  basenewgrd = pyDirection+", #FFFFFF, #FFFFFF);";
	  cssDoc.append("\n.rte-"+pyName+" .cke_dialog_tab_selected,.rte-"+pyName+" .cke_dialog_tab_selected:hover{");
	  cssDoc.append("\n\tbackground: linear-gradient(").append(basenewgrd);
	  cssDoc.append("\n\tborder-bottom-color:#FFF");
	  cssDoc.append("\n}");
	  
	  cssDoc.append("\n.rte-"+pyName+" .cke_dialog_body {");
	  // The dialog body takes toolbarEnd as a flat background rather than a gradient.
	  cssDoc.append("\n\tbackground:"+toolbarEnd+";");
	  cssDoc.append("\n\tborder-color:"+borderColor);
	  cssDoc.append("\n}");

	  cssDoc.append("\n/***** RTE FORMAT : RTE-" + pyName.toUpperCase() + " END *****/\n");
  }

}
