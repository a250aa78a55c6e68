package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

import org.json.simple.JSONObject;

/**
 * <p>
 * PRIVATE GENERATED CLASS - DO NOT EDIT
 * </p>
 */
public  class pzGetAnimationsJSONString_080301_8660313765188118818  extends pega_uiengine_uiengine implements Function
{
    private static final LogHelper oLog = new LogHelper( pega_uiengine_uiengine.class );

    /**
     * Routine to invoke this per the Function interface.
     */
    public Object invoke( Object[] aArgs )
        throws Exception
    {
        String pzReturnValue = pzGetAnimationsJSONString08_03_01( (ClipboardPage) aArgs[ 0 ] );
        return pzReturnValue;
    }
    public static final String pzGetAnimationsJSONString08_03_01(
        ClipboardPage pgActionAPI
    )
    {
        boolean isAnimationsEnabled = pgActionAPI.getBoolean(".pyIsAnimateTarget");
        boolean isDiffAnimForMobile = pgActionAPI.getBoolean(".pyUseOtherInMobile");
        ClipboardPage desktopReveal = pgActionAPI.getPage(".pyAnimations(DesktopReveal)");
        ClipboardPage desktopDismiss = pgActionAPI.getPage(".pyAnimations(DesktopDismiss)");
        ClipboardPage mobileReveal = pgActionAPI.getPage(".pyAnimations(MobileReveal)");
        ClipboardPage mobileDismiss = pgActionAPI.getPage(".pyAnimations(MobileDismiss)");
        String desktopRevealEffect, desktopDismissEffect,mobileRevealEffect,mobileDismissEffect,desktopRevealSpeed,desktopDismissSpeed,desktopRevealEase,desktopDismissEase,mobileRevealSpeed,mobileRevealEase,mobileDismissSpeed,mobileDismissEase,effectDirection;
        desktopRevealEffect= desktopDismissEffect= mobileRevealEffect= mobileDismissEffect=desktopRevealSpeed=desktopDismissSpeed=desktopRevealEase=desktopDismissEase=mobileRevealSpeed=mobileRevealEase=mobileDismissSpeed=mobileDismissEase=effectDirection="";
    	final String EASEIN = "easein";
        
		final String EASEOUT = "easeout";
		
        
		final String EASEINOUT = "easeinout";
		
				
		final String COPYDESKTOP = "copydesktop";
		
		final String ANIMFROM = "anim-from";
		
		final String ANIMTO = "anim-to"; 
        
        JSONObject animObj = new JSONObject();

		if (isAnimationsEnabled) {

			JSONObject animObjDesktop = new JSONObject();

			// get reveal properties
			JSONObject animObjDesktopReveal = new JSONObject();

			if (desktopReveal != null) {

				// effect name
				desktopRevealEffect = desktopReveal.getString("pyAnimEffect");

				if (ANIMFROM.equals(desktopRevealEffect)) {
					effectDirection = desktopReveal.getString("pyAnimEffectsDirection");
					desktopRevealEffect = new StringBuilder().append("anim-").append(effectDirection).append("-open").toString();
				}
				animObjDesktopReveal.put("effect", desktopRevealEffect);

				desktopRevealSpeed = desktopReveal.getString("pyAnimSpeed");

				desktopRevealSpeed = "custom".equalsIgnoreCase(desktopRevealSpeed)?desktopReveal.getString("pyAnimCustomSpeed"):desktopRevealSpeed;
					
				animObjDesktopReveal.put("speed", desktopRevealSpeed);

				desktopRevealEase = desktopReveal.getString("pyEaseOptions");

				if (EASEIN.equals(desktopRevealEase) || EASEOUT.equals(desktopRevealEase) || EASEINOUT.equals(desktopRevealEase))
					desktopRevealEase = new StringBuilder().append(desktopRevealEase).append("_").append(desktopReveal.getString("pyEaseVariations")).toString();

				animObjDesktopReveal.put("ease", desktopRevealEase);

				animObjDesktop.put("reveal", animObjDesktopReveal);

				// get dismiss properties
				animObjDesktop.put("isCustomDismiss", desktopReveal.getString("pyIsCustomDismiss"));

				if ("true".equals(desktopReveal.getString("pyIsCustomDismiss"))&& desktopDismiss != null) {
						
					JSONObject animObjDesktopDismiss = new JSONObject();

					desktopDismissEffect = desktopDismiss.getString("pyAnimEffect");

					if ("reversereveal".equals(desktopDismissEffect))
						desktopDismissEffect = new StringBuilder().append("reverse-").append(desktopRevealEffect).toString();
					else if (ANIMTO.equals(desktopDismissEffect)) {
						effectDirection = desktopDismiss.getString("pyAnimEffectsDirection");
						desktopDismissEffect = new StringBuilder().append("anim-").append(effectDirection).append("-close").toString();
					}
					animObjDesktopDismiss.put("effect", desktopDismissEffect);
					
					desktopDismissSpeed = desktopDismiss.getString("pyAnimSpeed");

					desktopDismissSpeed = "copyreveal".equals(desktopDismissSpeed)?desktopRevealSpeed:"custom".equalsIgnoreCase(desktopDismissSpeed)?desktopDismiss.getString("pyAnimCustomSpeed"):desktopDismissSpeed;
						
					animObjDesktopDismiss.put("speed", desktopDismissSpeed);

					desktopDismissEase = "copyreveal".equals(desktopDismiss.getString("pyEaseOptions"))?desktopRevealEase:desktopDismiss.getString("pyEaseOptions");

					if (EASEIN.equals(desktopDismissEase) || EASEOUT.equals(desktopDismissEase) || EASEINOUT.equals(desktopDismissEase))
						desktopDismissEase = new StringBuilder().append(desktopDismissEase).append("_").append(desktopDismiss.getString("pyEaseVariations")).toString();

					animObjDesktopDismiss.put("ease", desktopDismissEase);

					animObjDesktop.put("dismiss",animObjDesktopDismiss);
				}

				animObj.put("desktop", animObjDesktop);

				// mobile animation properties
				animObj.put("isCustomMobileAnim", pgActionAPI.getString(".pyUseOtherInMobile"));

				JSONObject animObjMobile = new JSONObject();

				// get reveal properties
				JSONObject animObjMobileReveal = new JSONObject();

				if (isDiffAnimForMobile && mobileReveal != null) {

					// effect name

					mobileRevealEffect = mobileReveal.getString("pyAnimEffect");

					if (COPYDESKTOP.equals(mobileRevealEffect))
						mobileRevealEffect = desktopRevealEffect;
					else if (ANIMFROM.equals(mobileRevealEffect)) {
						effectDirection = mobileReveal.getString("pyAnimEffectsDirection");
						mobileRevealEffect = new StringBuilder().append("anim-").append(effectDirection).append("-open").toString();
					}

					animObjMobileReveal.put("effect", mobileRevealEffect);
					
					mobileRevealSpeed = mobileReveal.getString("pyAnimSpeed");

					mobileRevealSpeed = "copydesktop".equals(mobileRevealSpeed)?desktopRevealSpeed:"custom".equalsIgnoreCase(mobileRevealSpeed)?mobileReveal.getString("pyAnimCustomSpeed"):mobileRevealSpeed;
					
					animObjMobileReveal.put("speed", mobileRevealSpeed);

					mobileRevealEase = "copydesktop".equals(mobileReveal.getString("pyEaseOptions"))?desktopRevealEase:mobileReveal.getString("pyEaseOptions");

					if (EASEIN.equals(mobileRevealEase) || EASEOUT.equals(mobileRevealEase) || EASEINOUT.equals(mobileRevealEase))
						mobileRevealEase = new StringBuilder().append(mobileRevealEase).append("_").append(mobileReveal.getString("pyEaseVariations")).toString();

					animObjMobileReveal.put("ease", mobileRevealEase);

					animObjMobile.put("reveal", animObjMobileReveal);

					// get dismiss properties
					animObjMobile.put("isCustomDismiss", mobileReveal.getString("pyIsCustomDismiss"));

					if ("true".equals(mobileReveal.getString("pyIsCustomDismiss"))&& mobileDismiss != null) {
													
						JSONObject animObjMobileDismiss = new JSONObject();

						mobileDismissEffect = mobileDismiss.getString("pyAnimEffect");

						if ("reversereveal".equals(mobileDismissEffect))
							mobileDismissEffect = new StringBuilder().append("reverse-").append(mobileRevealEffect).toString();
						else if (ANIMTO.equals(mobileDismissEffect)) {
							effectDirection = mobileDismiss.getString("pyAnimEffectsDirection");
							mobileDismissEffect = new StringBuilder().append("anim-").append(effectDirection).append("-close").toString();
						}
						animObjMobileDismiss.put("effect", mobileDismissEffect);
						
						mobileDismissSpeed = mobileDismiss.getString("pyAnimSpeed");

						mobileDismissSpeed = "copyreveal".equals(mobileDismissSpeed)? mobileRevealSpeed:"custom".equalsIgnoreCase(mobileDismissSpeed)?mobileDismiss.getString("pyAnimCustomSpeed"):mobileDismissSpeed;
						animObjMobileDismiss.put("speed", mobileDismissSpeed);

						mobileDismissEase = mobileDismiss.getString("pyEaseOptions");


						if ("copyreveal".equals(mobileDismiss.getString("pyEaseOptions"))) {
							mobileDismissEase = mobileRevealEase;
						} else if (EASEIN.equals(mobileDismissEase) || EASEOUT.equals(mobileDismissEase) || EASEINOUT.equals(mobileDismissEase)) {
							mobileDismissEase = new StringBuilder().append(mobileDismissEase).append("_").append(mobileDismiss.getString("pyEaseVariations")).toString();
						}
						animObjMobileDismiss.put("ease", mobileDismissEase);
 
						animObjMobile.put("dismiss",animObjMobileDismiss);
					}

					animObj.put("mobile", animObjMobile);

				}				
			}
		} 
		
		// Fall back to the live action target animation when no other animation was configured.
		if (animObj.isEmpty()){
			String anim_in = "anim-null", anim_out = "anim-null";
			if (pgActionAPI.getPage("pyLATargetAnimation") != null){
				anim_in = pgActionAPI.getPage("pyLATargetAnimation").getString("pyLaunch").equals("") ? anim_in : pgActionAPI.getPage("pyLATargetAnimation").getString("pyLaunch");
				anim_out = pgActionAPI.getPage("pyLATargetAnimation").getString("pyDismiss").equals("") ? anim_out : pgActionAPI.getPage("pyLATargetAnimation").getString("pyDismiss");
				
				JSONObject animObjMobile = new JSONObject();
				JSONObject animObjMobileReveal = new JSONObject();
				animObjMobileReveal.put("effect", anim_in);
				animObjMobile.put("reveal", animObjMobileReveal);
				
				if (anim_out.equals("anim-in-animation")) {
					animObjMobile.put("isCustomDismiss", "false");
				}
				else {
					JSONObject animObjMobileDismiss = new JSONObject();
					animObjMobile.put("isCustomDismiss", "true");
					animObjMobileDismiss.put("effect",anim_out);
					animObjMobile.put("dismiss",animObjMobileDismiss);
				}
				
				animObj.put("mobile", animObjMobile);
			}	
		}
        return animObj.toJSONString();
    }
    private static final String[] pzMetadataString = {
        "pzGetAnimationsJSONString",  // Rule Name
        "RULE-UTILITY-FUNCTION UIENGINE PZGETANIMATIONSJSONSTRING--(CLIPBOARDPAGE) #20190417T070159.744 GMT",  // The Rule Key
        "08-03-01",  // Version
        "20190430T131934.330 GMT",  // Last Modification Date stamp
        "Pega-UIEngine",  // Application Ruleset
        "Final"   // Circumstance
    };  // -- end of metadata array
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[] { pzMetadataString[ 4 ], pzMetadataString[ 2 ] };
    }
}// --end of class pzGetAnimationsJSONString_080301_8660313765188118818 ---
