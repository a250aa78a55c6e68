/*
 * Maps each UI template constant to a short string key used as a property or parameter name in
 * rendered UI data. Java code reads a key through getNormalizedName. getSourceString walks every
 * constant in declaration order and writes the whole table out as one JavaScript assignment, so
 * client script can look up the same keys by constant name. Each key is fixed by the constructor
 * and has no other shared state. Several constants share one key string, so a key does not
 * identify a single constant, while constant names stay unique as property names in the emitted
 * script.
 */
package com.lanritec.belvarex.priv.runtime.ui;

/**
 * getSourceString emits constant names as JavaScript property names, so renaming a constant
 * changes the client-side property as well as every Java reference to it.
 */
public enum UIComponentConstants {

    PYTEMPLATES("pyTemplates"),
    /**
     * Each constant passes exactly one argument, its key. In the emitted table the constant name
     * becomes the property and the key the value, so this entry is written as "PYCELLS": "cells".
     */
    PYCELLS("cells"),
    /**
     * Shares the key "liveUI" with PYINSPECTORLAYOUTDATA further down, so both constants emit the
     * same value and a comparison of keys cannot tell them apart.
     */
    PYINSPECTORDATA("liveUI"),
    PYACTIONSTRINGID("pyActionStringID"),
    PXACTIONSTRING("actionString"),
    PXWHENIDENTIFIERS("pxWhenIdentifiers"),
    //subscription
    PXSUBSCRIPTIONIDENTIFIERS("pxSubscriptionIdentifiers"),
    //system error
    PXERRORIDENTIFIERS("pxErrorIdentifiers"),
    //current section index
    PYSECTIONINDEX("sectionIndex"),
    PYCUSTOMREADONLYSTYLES("ROStyles"),
    PYCUSTOMREADWRITESTYLES("RWStyles"),
    //data 
    USINGPAGE("usingPage"),
    //RDL
    PYMETHODNAME("methodnm"),
    PYPAGELISTPROPERTY("pageListProp"),
    PYRDLHEIGHT("rdlheight"),
    PYRDLPAGEMODE("rdlpgmode"),
    PYRDLPAGESIZE("rdlpgsize"),
    PYUNIQUEID("uniqueid"),
    PYGENERATEPATH("generatePath"),
    /**
     * The key "sourcetype" is also used by PYTIMELINESOURCETYPE in the timeline group, so both
     * names resolve to one string.
     */
    PYSOURCETYPE("sourcetype"),
    PYRDLSHOWDETAILS("rdlshowdtls"),
    PYRDLDETAILSFLOWACTION("rdldetailsfa"),
    PYISRDLWOBOUND("isrdlwobound"),
    PYPARENTCLASS("parentclass"),
    PYISCASEOFFLINABLE("iscaseofflinable"),
    PYVALUE("pyValue"),
    PYRDPARAMSLIST("rdparamslst"),
    PYDPNAME("dpname"),
    PYSECTIONBODY("sectionbody"),
    /**
     * Uses the same key "section" as SECTIONNAME in the action group.
     */
    PYSECTION("section"),
    PYDETAILSPAGE("detailspg"),
    PYROWMETHOD("rowmethod"), 
    PYDETAILSSECTIONREFERENCE("detailssectionref"),
    PYNOMOREDATAREFERENCE("nomoredataref"),
    PYNOMOREDATAFIELDVALUE("nomoredatafv"), 
    PYNODATAFIELDVALUE("nodatafv"), 
    PYNODATASECTION("nodatasec"),
    PYRULEFORCUSTOMNOROWSRDLMSG("noresulttype"),
    PYNOMOREDATAMSGTYPE("nomoremsgtype"), 
    PXDATASOURCEID("datasrcid"),
    NEXTPAGEMETHODNAME("nextpg"),
    PYSTARTINDEX("strtindx"),
    PYENDINDEX("endindx"),
    PYRDLPAGINATOR("pgsection"),
    PYISRDLCATEGORIZED("isrdlcategorized"),
    PYRDLCATEGORIZEDBY("rdlcategorizedby"),
    PYISRDLCATEGORIZEDBYDATETIME("isrdlcategorizedbydatetime"),
    PYISRDLSCRUBBERENABLED("isrldscrubberenabled"),
    PYRDLCATEGORYHEADERREFERENCE("rdlcategoryheaderref"),

    // Timeline
    PYENABLESWIPE("pyenableswipe"),
    PYTIMELINESOURCETYPE("sourcetype"),
    PYTIMELINEEVENTSTARTDATE("evntstrtdate"),
    PYTIMELINEEVENTENDDATE("evntenddate"),
    PYTIMELINEEVENTSECTION("evntsection"),
    PXTIMELINESTARTDATE("startdate"),
    PXTIMELINEENDDATE("enddate"),
    PYHEIGHT("height"),
    PYREADWRITESTYLE("rwstyle"),
    PYTIMELINEDPPARAMS("tlndpparams"),
    PYTIMELINERANGE("tlrange"),

    //container
    PXWHENS("whens"),
    PYVISIBILITYWHENID("pyVisibilityWhenId"),
    PYVISIBILITYWHENNAME("pyVisibilityWhenName"),
    PYVISIBILITYWHENCLASS("pyVisibilityWhenClass"),
    PYREADONLYWHENID("pyReadOnlyWhenId"),
    PYDISABLEDWHENID("pyDisabledWhenId"),
    PYDISABLEDWHENNAME("pyDisabledWhenName"),
    PYDISABLEDWHENCLASS("pyDisabledWhenClass"),
    PYOBFUSCATEDWHENID("pyObfuscatedWhenId"),

    // subscription id
    PYWSSUBSCRIPTIONID("pySubscriptionId"),

    PYERRORID("pyErrorId"),

    PYCONTAINERVISIBILITYWHENID("containerVisibilityWhen"),
    PYBODYVISIBILITYWHENID("bodyVisibilityWhenId"),
    PYEXPANDEDWHENID("expandedWhenId"),
    PYCONTAINERACTIVEWHENID("containerActiveWhenId"),

    //control
    PYREQUIREDWHENID("pyRequiredWhenId"),
    PYDISABLEWHENID("pyDisableWhenId"),
    PYREQUIREDWHENNAME("pyRequiredWhenName"),
    PYREQUIREDWHENCLASS("pyRequiredWhenClass"),
    PYVIEWPRIVILEGEWHENID("pyViewPrivilegeWhenId"),
    PYDISABLEPRIVILEGEID("pyDisablePrivilegeId"),
    PYEXPRESSIONID("pyExpressionId"),

    PYLGACTIVEWHENID("pyLGActiveWhenId"),  
    PYDLGACTIVEWHENID("pyDLGActiveWhenId"),
    PYSTATICDLGACTIVEWHENID("pyStaticDLGActiveWhenId"),

    PYROWVISIBILITYWHENID("pyRowVisibilityWhenId"),
    PYREADONLYWHENCOND("pyReadOnlyWhenCond"),

    //shared
    PYNAME("pyName"),
    /**
     * The key "class" is shared with PYLGCLASS in the quartet and card group.
     */
    PYCUSTOMCLASS("class"),
    PYCUSTOMCLASSNAME("customClassName"),
    PYINLINESTYLE("inlinestyle"),
    PYPARTIALCLASS("partialClass"),
    PYSTYLENAME("styles"),
    PYSTYLENAMEOTHER("styleOther"),
    /**
     * Uses the same key as PYCUSTOMROSTYLE lower down, and the next line matches PYCUSTOMRWSTYLE.
     * PYCUSTOMREADONLYSTYLES and PYCUSTOMREADWRITESTYLES above use the distinct keys "ROStyles"
     * and "RWStyles".
     */
    PYCUSTOMREADONLYSTYLE("customROStyles"),
    PYCUSTOMREADWRITESTYLE("customRWStyles"),
    PYAUTOMATIONID("automationId"),         
    PYDRAGDROP("dragDrop"), 
    PYDRAGDROPGROUPNAME("dragDropGroupName"),

    //preActivity
    PYPREACTIVITY("preActivity"),
    PYPOSTACTIVITY("postActivity"), 

    //Label
    PXREFERENCEDID("refId"),         
    PYFORSTRLABEL("forLabel"),    
    PYAUTOHTML("pyAutoHTML"),         

    PYGENERATEUNIQUEIDFORLABEL("pyGenerateUniqueIdForLabel"),         

    PXNONTEMPLATEREF("NTRef"),         
    PYNONTEMPLATEID("NTId"),        
    PXNONTEMPLATES("NTs"),      

    //icon/LinkBtn/Infoicon/LinkImg
    ISCLICKBEHAVIORCONFIGURED("isClickable"),
    PYHASACTIONCONFIGURED("isActionabale"),
    PYLINKBUTTONCAPTIONTYPE("captionType"),

    //Action : for any action control
    THREADNAME("thread"),
    PXREADONLY("RO"),
    PZPRIMARYPAGE("primaryPage"),
    SECTIONNAME("section"),
    PYINSTANCEID("instanceId"),

    //Link/Link Image
    PYIMAGESOURCE("imgSrc"),     
    PYIMAGE("image"),        

    //TextInput
    PYMODES("pyModes"),  
    /**
     * The key "format" is shared with PYLAYOUTGROUPFORMAT, so a text input format and a layout
     * group format are stored under the same name.
     */
    PYFORMAT("format"),
    PYSELFCLEAR("clear"),

    // Layout
    PYLGCELLINDEX("LGCellIndex"),
    /**
     * Same key "isDLChild" as PYISPARENTDL in the template names group.
     */
    PYISDIRECTCHILDDYNAMICLAYOUT("isDLChild"),
    PYKEY("key"),

    //Behavior
    PYBEHAVIORSCOUNT("actionPath"),
    /**
     * Same key "DT" as the DT constant in the path group, so both constants emit the same value.
     */
    DATATRSFM("DT"),

    //Tabs
    PYICONSOURCE("iconSrc"),

    //Text Input
    PYPREFIX("prefix"),

    // DateTime, TextInput
    PYFLOATCLASS("floatClass"),

    // DateTime
    PYREADONLYVALIDATION("pyReadonlyValidation"),
    PYISSECTIONINCLUDE("isSectionIncl"),

    // number control
    PYPARAMNAME("paramName"),  
    PYPLACEHOLDER("placeholder"), 
    PYTOOLTIP("tooltip"), 
    // radio btn, PHONE control userfriendly value
    PYHELPERTEXTRADIOGROUP("helperTextRadiogroup"), 
    PYHELPERTEXTTYPE("helpertype"), 
    PYREFRESHWHENACTIVE("RWActive"),
    PYACTIONIMAGEPOSITION("actionImgPos"), 
    PYCONTAINERCUSTOMCLASS("contCustom"), 
    PYHEADERCUSTOMCLASS("headCustom"), 


    BASEREF("sectionBaseRef"),
    EXPANDRL("expandRL"),
    INDEX("index"),
    UNIQUEID("UID"),
    DATAOFFLINECLASSKEY("offlClassKey"),
    OUTERGADGET("outerGadget"),
    DATAPARAMHASH("dataParamHash"),
    RWCLASSES("RWClasses"),
    ISADVPARAMSECTION("AdvParamSection"),
    INLINESTYLE("inlineStyle"),
    VERSION("ver"),
    OBJCLASS("objClass"),
    DECPARAMS("decParams"),
    DECPAGE("decPage"),
    CTXID("ctxID"),
    EXPRID("exprID"),
    SECACTIONSTRID("secActionStringID"),
    SECPARAMETERS("secParams"),
    HASACTIONCLASS("hasActionClass"),
    SECPOSTVALUEURL("secPostValueURL"),
    TARGET("target"),
    PZHARNESSID("pzHarnessID"), 

    PYHTMLVERSION("HTMLVersion"),
    PYSTREAMNAME("streamName"),
    PYCLASSNAME("className"),
    PYINSHANDLE("insHandle"),
    PYPRIMARYPAGECLASS("primaryPageClass"),
    PYJSRCOMPLIANT("JSRCompliant"),
    PYCSSCLASS("CSSClass"), 
     
    PYCUSTOMERRORSECTION("customErrorSection"), 
    FOLDERKEY("folderKey"),
    INPUTENABLED("inputEnabled"),
    PYFORMPOST("formPost"),
    //geo location flags
    PYISGEOLOCTRACKINGENABLED("isGeoEnabled"),
    PYLATITUDE("lat"),
    PYLATITUDEVALUE("latValue"),
    PYLONGITUDE("long"),
    PYLONGITUDEVALUE("longValue"),
    
    PYCOMPONENTDATA("compData"),	

    //get From actionURL flag
    PYFROMACTIONURL("fromActionURL"),

    PYHASFRAME("hasFrame"),

    WACONTDIVSTYLE("WAContDivStyle"),

    PYSTRSWP("strSWP"),

    PYWHENRESULT("whenResult"),

    PYCONTAINERTYPE("containerType"),

    SECTIONID("sectionID"),  

    PYCUSTOMHEADER("custHeader"),

    /**
     * Repeats the key of USINGPAGE at the start of the data group; getNormalizedName returns equal
     * strings for the two constants.
     */
    PYUSINGPAGE("usingPage"),
    PYIMAGETITLE("imgTitle"),
    PYEXPANDEDWHENRESULT("expandedWhenResult"),

    //sectionOnDemand
    PYEXPANDEDWHEN("expandedWhen"), 

    PYLOADDEFERRED("loadDeferred"),

    SECTIONINDEX("secIndex"),

    //container/ control/ menuitem
    PYCONTAINERSTYLE("containerStyle"),

    //control/Shared
    PYISCLIENTWHEN("isClientWhen"), 
    PYISCLIENTDISABLEWHEN("isClientDisableWhen"),
    PYISVISIBILITYOPTION("isVisibilityOption"),          
    PYCONTAINERVISIBLEWHEN("containerVisibleWhen"), 
    
    //container
    //DC Mode
    DCMODE("DCMode"),
    //Tab
    TABGROUPNAME("tabGrpName"),
    //Pattern
    ISFRAMELESS("isFrameless"),

    //Harness
    ISHARNESSINCLUDE("isHarnessInclude"),
    ISACCESSIBLE("isAccessible"),

    ISDCRESPONSIVE("isDCResponsive"), 
    ISDCSPA("isDCSPA"), 

    //TEMP tag in path
    DT("DT"),  


    STREAMOBJCLASS("streamObjClass"), 
    //generated while in gadgets & stream- used for accessibility
    ARIAROLE("ariaRole"),
    STREAMCLASS("streamClass"), 
    ISSLINCLUDE("isSLInclude"), 
    ISSTRETCHMARKUP("isStretchMarkup"),    


    //DocumentInfo
    MAXDOCS("maxDocs"),
    ACNAME("pyACName"),
    ELENAME("eleName"),
    FVMAXTABSALERT("FVMaxTabsAlert"),
    FVWOOPENCAPTION("FVWOOpenCaption"),
    FVWOOPENLABEL("FVWOOpenLabel"),
    
    
    //Old Docs Worklist
    FVAPP("FVApp"),
    FVISOPEN("FVIsopen"),
    FVUNSAVEDCHANGES("FVUnsavedChanges"),
    FVRECENTDIRTY("FVRecentDirty"),
    FVRECENTSDIRTY("FVRecentsDirty"),
    DOCSJSON("docsJSON"),
    FVLOADING("FVLoading"),
    
    //Old Template
    ISMDC("isMDC"),
    
    // This is for old gadgets different things
    PYSHOWASTABS("showTabs"),   
    
    PYRULETYPE("pyRuleType"),   
    
    //NP sjsp var - key names
    XCSRFTOKEN("pzCTkn"),
    BROWSERFINGERPRINT("pzBFP"),
    MENUTYPE("MenuType"),
    ISMOBILE("isMobile"),
    NAVDEFERLOAD("navDefer"),
    NAVCACHE("navCache"),
    /**
     * Shares the key "nav" with PYNAVIGATION further down.
     */
    NAVIGATION("nav"),
    NAVPAGE("navPage"),
    NAVPAGEREF("navPageRef"),
    
    // pyLabel key names
    PYHEADERTYPE("headerType"),
    PYHEADINGLEVEL("headingLevel"),
    PYTITLETYPE("titleType"),
    PYISLOCALIZED("isLocalized"),
    PYLAYOUTHEADERACCESSKEY("layoutHeaderKey"),

    // pyLayoutGroup key names
    PYEXPANDED("expanded"),
    PYISDATADEFER("isDataDefer"),
    PYLGACTIONSTRING("LGActionString"),
    PYFIELDVALUEMETA("fieldValueMeta"),

    PYLGBEHAVIORPROPERTIESCOUNT("LGBehaviorPropertiesCount"),
    PYFIELDVALUEINSPECTORDATA("fieldValueInspectorData"),
    PYICONNAME("pyIconName"), // Icon name property/field in the property view
    PYHEADERICONSRC("hIconSrc"), // Icon source
    PYHEADERICONSRCTYPE("hIconSrcType"), // Icon source type

    //Hack to support FormatControls for Charts
    PYINCLUDEDTEXT("includedText"),
    PYINCLUDEDTEXTPROPERTY("includedTextProperty"),
    PYDLCHILD("dlChild"),
    PYLGCHILD("lgChild"),
    PYISSECTIONDEFERLOADED("isSectionDeferLoaded"),
    /**
     * The underscore keeps the constant name a valid JavaScript identifier, as every other
     * constant name here is, so it can be read from the emitted table with dot notation.
     */
    PYEXPRESSIONID_BV("expressionId_BV"),
    PYISRDL("isRDL"),
    PYINSPECTORLAYOUTDATA("liveUI"),
    PYINNERDIVID("pyInnerDivId"),
    PYINPUTHIDDENPARAMNAME("inputhiddenparam"),
    PYNAVIGATION("nav"),
    PYSHOWMENU("showMenu"),

    
    //Template names

    PYLABEL("label"),
    PYERRORMESSAGEHTML("errMsgHTML"),
    PYCLIENTVALIDATIONATTRIBUTES("clintValidAttrs"),
    PYEDITINPUTATTRIBUTES("editInputAttrs"),
    PYSUBSCRIPTIONID("subscrId"),
    PYHIDECOLUMNS("hideCol"),
    PYFLEX("isFlex"),
    PYISPARENTDL("isDLChild"),
    PYISPARENTLG("isLGChild"),
    ISCOLUMNLAYOUT("isCL"),
    PYLAYOUTMODE("lMode"),

    // Divider 
    PYDATASKIPTARGET("skipTarget"),

    //Accessibility DOM property names
    PYARIAROLE("ariaRole"),
    PYARIALABEL("ariaLabel"),
    PYARIAROLETYPE("ariaRoleType"),
  
    // HEADLESS template properties
    PYTOURID("tourId"),    
    // control properties names
    PYTYPE("pyType"),
    PYRESERVESPACE("pyReserveSpace"),
    //Folowing two are part of  Localization (NLS support) rules
    ISLABELLITERAL("labelLit"),
    BLOCAL("localize"),
    PYLABELRESERVESPACE("pyLabelReserveSpace"),
    PYUSELABELDESC("useLabel"),
    PYREQSPANCLASS("spanClass"),

    //Label
    PYACCESSKEY("aKey"),
    //formcontrol
    PYISLAYOUTGROUP("isLG"),
    
    //for sample header template
    PYBASECLASSREAD("readClass"),
    PYBASECLASSWRITE("writeClass"),
    PYBASELABELCLASSREAD("labelReadClass"),
    PYBASELABELCLASSWRITE("labelWriteClass"),
    PYCUSTOMROSTYLE("customROStyles"),
    PYCUSTOMRWSTYLE("customRWStyles"),
    
    // for control template
    BPARAM("bParam"),
    //Morphing
    PYBASEREF("pyBaseRef"),
    PYDATAFIELDVALUEMETA("startFV"),
    PYUIFIELDVALUEMETA("stopFV"),
    PYPARAMVALUE("paramVal"),
    PYLGCUSTOMCLASS("lgClass"),
    PYLGINSPECTORDATA("lgInspectorData"),
    PYISLABELJSP("labelJSP"),
    PYLABELVALUE("pyLabelValue"),
    PYVISIBILITY("pyVisibility"),
    PYISCELLREADONLY("cellRO"),
    PYCELL("pyCell"),
    PYREQUIRED("pyRequired"),
    FIRSTITEMCLASS("firstItemClass"),
    LASTITEMCLASS("lastItemClass"),
    PYLGACTIVEINREPEATMAP("lgActiveMap"),
    PYLGTABGRPID("tabGrpId"),
    PYLAYOUTGROUPFORMAT("format"),
    PYISSTRETCHENABLED("isStretch"),
    
    //Quartet/Card changes
    PYNUMBEREDACCORDION("pyNumberedAccordion"),
    PYNUMALWAYSVISIBLELAYOUT("nVisibleLayout"),
    PYCUSTOMCSS("customcss"),
    PYLGCLASS("class"),
    //for quartet, carousel
    PYLGOPTKEYS("optKeys"),

    //for quartet.
    PYNOGESTURES("noGestures"),

    //for Repeating Layout groups of heading / Accordion,quartet, card.
    PYLAYOUTGROUPITEMSHEADINGLEVEL("headinglev"),

    //for impact(card,accordion,quartet).
    PYMENUCONFIGUSINGPAGE("menuPage"),
    LGTYPE("lgType"),
    PYTITLE("title"),
    
    //for impact(card,accordion,quartet).
    PYLGEXPANDEDGRPIDHIDDEN("expandGrpId"),
    PYCOMMASEPARATELIST("activeList"),
    PYINDEXACTIVELAYOUT("indexActive"),

    //repeating layout properties
    //for repeating layout group
    PYISREPEATLAYOUTGROUP("pyIsRepeatLayoutGroup"),
    //for layout
    ISACTIVELAYOUT("isActiveLayout"),
    
    // OOTB Dynamic grid control properties
    PYCOLUMNDYNAMICSRC("pyColumnInfo"),
    PZGRIDWRAPPER("gridWrapper"),
    PZGRIDTABLE("gridTable"),
    PZROWOPERATIONS("rowOperations"),
    PXGRIDACTIONS("gridActions"),
    PYPROCESSCHILDREN("processChildren"),
    PYWIDTHOFCONTENT("pyWidthOfContent"),
    PYTEMPLATENAME("templateName"),
    PYREPEATINGID("repeatingId"),
    PYASCSORTICONLABEL("ascSortIconLabel"),
    PYDESCSORTICONLABEL("descSortIconLabel"),
    PYGRIDSUMMARY("gridSummary"),
    PYGRIDCAPTION("gridCaption"),
    PYSORTICONLABEL("sortIconLabel"),
    PZASCSORTTEXT("ascSortText"),
    PZDESCSORTTEXT("descSortText"),
    PZICONASCSORTTEXT("iconAscSortText"),
    PZICONDESCSORTTEXT("iconDescSortText"),
    PZSORTTEXT("sortText"),
    PZSORTTHISLISTBY("sortThisListBy"),
    PZUPDATEFILTERTEXT("updateFilterText"),
    
    //data page properties for dynamic grid
    PYISDATAPAGEEMPTY("isDPEmpty"),
    PYISDATAPAGEPARAMETRIZED("isDPParameterized"),
    PYDATAPAGENAME("DPName"),
    PYDATAPAGEPARAMS("dpParams"),
    
    // Dynamic grid property
    PYNODATATEXT("noDataText"),
    PYNORESULTTEXT("noResultsText"),
    
    PYUDATEFILTER("updateFilters"),
    PYRESULTSCLASS("resultsClass"),
    PZCONTENTCLASS("contentClass"),
    PZCELLMETHODNAME("cellMethodName"),
    PYSECTIONNAME("sectionName"),
    PYSECTIONCLASS("sectionClass"),
    PZCTMETHODNAME("ctMethodName"),
    PZCHILDMETHODNAME("childmethodname"),
    PZCTRESETSAVEMETHODNAME("pzCTResetSaveMethodName"),
    PYDESIGNVIEWNAME("pyDesignViewName"),
    /**
     * This is the only key containing a space. getSourceString copies keys between double quotes
     * without escaping, so a space is harmless, but a key holding a double quote or backslash
     * would change the emitted script.
     */
    DEFAULTVIEW("Default view"),
    PYRESPONSIVE("responsive"),
    PZCLASS("pzClass"),
    PZFILTERTEXT("filterText"),
    PZPROPERTYTYPE("propType"),
    HASROWOPERATIONS("hasRowOperations"),
    PYFANAME("FAName"),
    ISPAGINGENABLED("isPagingEnabled"),
    ISSORTINGENABLED("isSortingEnabled"),
    ISFILTERINGENABLED("isFilteringEnabled"),
    ISCOLUMNRESIZEENABLED("isColumnResizeEnabled"),
    ISCOLUMNREORDERENABLED("isColumnReorderEnabled"),
    ISREFRESHLISTENABLED("isRefreshListEnabled"),
    ISROWVISIBLITYENABLED("isRowVisibilityEnabled"),
    ISROWHEIGHTENABLED("isRowHeightEnabled"),
    ISCOLUMNTOGGLERENABLED("isColumnTogglerEnabled"),
    ISPERSONALIZATIONENABLED("isPersonalizationEnabled"),
    ISCATEGORIZATIONENABLED("isCategorizationEnabled"),
    ISIMPLICITSAVEENABLED("isImplicitSaveEnabled"),
    ISQUERYABLE("isQueryable"),
    PYDATATYPE("dataType"),
    PZGRIDSECTIONSINFO("gridSectionsInfo"),
    PXGRIDNODATAMSGID("pxGridNoDataMsgId"),
    PXGRIDNOFILTERDATAMSGID("pxGridNoFilterDataMsgId"),
    PYNOMSGSECTIONCONTEXT("pyNoMsgSectionContext"),
    PYPERSONALIZESECTIONCONTEXT("pyPersonalizeSectionContext"),
    PYCATEGORIZESECTIONCONTEXT("pyCategorizeSectionContext"),
    PYROWHEIGHTSECTIONCONTEXT("pyRowHeightSectionContext"),
    
    // Grid Personalization properties
    PYGRIDPERSONALIZATION("pyGridPersonalization"),
    PYGRIDSTATEUNIQUEID("pyGridStateUniqueID"),
    PYSECTIONINSNAME("pySectionInsName"),
    PYOPERATORID("pyOperatorID"),
    PYHARNESSINSNAME("pyHarnessInsName"),
    PYPERSONALIZEDNAME("pyPersonalizedName"),
    PYGRIDSTATESAVED("pyIsStateSaved"),
    PYISPERSONALIZED("pyIsPersonalized"),
    PYNOVISIBLECOLUMNSINTABLE("noVisibleColumns"),
    
    //DC Grid list Summary properties
    PYLAYOUTTYPE("TYPE"),
    /**
     * Keys are case-sensitive strings, so "TYPE" and "Total" differ from any lower-case key with
     * the same letters.
     */
    PYTOTAL("Total"),
    
    //DC Grid table properties
    PYOPENMENU("openMenu"),
    PYROWHEIGHT("rowHeight"),
    
    //service grid paging properties
    PYPAGINGSETTINGS("pagingSetting"),
    PXCURRENTPAGINGSLOT("currentPagingSlot"),
    PXMORE("more"),
    PYCURRENTPAGEINDEX("currentPageIndex"),
    PYNEXT("next"),
    PYNEXTPAGE("nextPage"),
    PYNEXTWINDOW("nextWindow"),
    PYPAGEINDEX("pageIndex"),
    PYPAGESIZE("pageSize"),
    PYPAGESINCLIENTCACHE("pagesInCache"),
    PYPAGINATIONMODE("paginationMode"),
    PYPREVIOUS("previous"),
    PYPREVIOUSPAGE("previousPage"),
    PYPREVIOUSWINDOW("previousWindow"),
    PYREQUESTEDPAGEINDEX("requestedPageIndex"),
    PYPAGINATIONPREFIX("paginationPrefix"),
    PYROWVISIBLECONDITION("pyRowVisibleCondition"),
    PXFILTERCONDITIONID("pxFilterConditionId"),
    
    //Drop down menu value properties
    PYSPECIFYSIZE("specifysize"),
    PYWIDTH("width"),
    PYWIDTHUNITS("widthunits"),
    PYSOURCENAME("sourcename"),
    PYAPPLIESTO("appliesto"),
    PYDISPLAYPROPERTY("displayproperty"),
    PYUSEFORSEARCH("useforsearch"),
    PYSHOW("pyshow"),
    
    //Drop down menu property
    PYSETVALUEONSELECT("setvalueonselect"),
    PYPROPERTYTARGET("propertytarget"),
    PYADDITIONALFIELDS("additionalfields"),
    PYLISTSOURCE("listsource"),
    PYLISTPREDT("listpredt"),
    PYLISTPREACTIVITY("listpreactivity"),
    PYHIGHLIGHTMATCH("highlightmatch"),
    PYMATCHSTRING("matchstring"),
    PYTARGETPROPNAME("targetpropName"),
    PYDISPLAYFULLSCREEN("displayfullscreen"),
    PYFREEFORMINPUT("freeforminput"),

    //Morphing - Only works for Text Area
    FORCEDRO("forcedRO"),

    //Advance params at the control level
    PYDLGPARAMSLIST("pyDLGParamsList"),
    
    //slider
    PYMAX("pyMax"),
    PYMIN("pyMin"),
    PYINTERVAL("pyInterval"),
    PYSORIENTATION("pyOrientation"),
    PYBTICKDISPLAY("pyBTickDisplay"),

    //Tabs property
    PYADDNEWTAB("addnewtab"),

    PYPAGELISTPROPERTYCLASS("plpropertyclass"),
    PYCUSTOMREQUIREFORMAT("cstmreqfor"),

    PYLOADINGRESULTSMESSAGE("pyLoadingResultsMessage"),

    /**
     * The lone semicolon ends the constant list, so every constant, including the last, can keep a
     * trailing comma. New constants go above this line and then appear at the end of the emitted
     * table.
     */
    ;

    /**
     * The constructor is the only code that assigns this field, once per constant, so a key stays
     * the same after class initialization even though the field is not final.
     */
    private String normalizedName;

    /**
     * Enum constructors are private in any case; each constant above passes its key literal here.
     */
    private UIComponentConstants(String normalizedName) {
        this.normalizedName = normalizedName;
    }

    /**
     * Returns the short key rather than name(). For constants that share a key, such as NAVIGATION
     * and PYNAVIGATION, this returns equal strings.
     */
    public String getNormalizedName() {
        return normalizedName;
    }

    // Builds a JavaScript object literal mapping each constant name to its normalized name
    public static String getSourceString() {
        StringBuilder jsString = new StringBuilder();
        // This prefix makes the result a complete statement that assigns the table to a global
        // property, rather than a bare object literal.
        jsString.append("pega.ui.TEMPLATE_CONSTANTS = {");
        // values() yields the constants in declaration order, so the emitted properties follow the
        // order of this file. Each call builds a new array and a new builder, and nothing is
        // cached between calls.
        for(UIComponentConstants constant : values()) {
            // For PYTEMPLATES this appends "PYTEMPLATES": "pyTemplates", with a trailing comma.
            // The constant part comes from the default enum toString, which this enum does not
            // override, so it equals name(). Neither part is escaped.
            jsString.append("\"").append(constant).append("\": \"").append(constant.getNormalizedName()).append("\",");
        }
        // The last entry also ends with a comma, so the output closes with ,}; which JavaScript
        // object literal syntax accepts.
        jsString.append("};");
        // The result is a single line, since none of the appended pieces or keys contain a line
        // break.
        return jsString.toString();
    }

}
