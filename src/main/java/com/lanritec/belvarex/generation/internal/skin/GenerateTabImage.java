/*
 * Builds the tab images for a skin's active header background and records the source images the
 * skin depends on. It reads the style settings from localPage, makes rotated, flipped and clipped
 * PNG copies of the configured tab images through SkinRotateImage, and writes some generated paths
 * back onto that settings page. No image is produced unless the background option is "image". With
 * the same-image flag set, the left and right images are rotated into the other four positions,
 * and then the right and bottom positions are clipped. Without the flag, the same clipping runs
 * first and each positional image then gets a "_V" rotated copy. cssCache is the only state shared
 * between calls: keyed by rule name, it stops the same source image being added to the skin's
 * reference list twice.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Map;

/**
 * Holds no mutable state of its own; everything execute changes lives in the pages and the cache
 * map passed to it.
 */
public final class GenerateTabImage {
  /**
   * Registers this class's revision string with ModuleVersion when the class loads; the constant
   * keeps whatever register returns.
   */
  private static final String VERSION = ModuleVersion.register("$Id: GenerateTabImage.java 207693 2016-08-11 23:17:59Z SampleUser $");

  /**
   * Logger used only by the catch block at the end of execute.
   */
  private static final LogHelper oLog = new LogHelper(GenerateTabImage.class);

  /**
   * Generate images for top,bottom,left and right tabs in the workform
   */
  public static void execute(ClipboardPage skinPage, Map cssCache, String property, ClipboardPage localPage) {
    // Every step sits inside this try, so any runtime failure (a bad path, a failed page lookup)
    // jumps to the catch and ends the method.
    try {
      HashStringMap map=null;
      String pxRuleName="";
      String pxRuleFamilyName="";
      ClipboardPage pg_img=null;
      map = new HashStringMap();
      map.putString("pxObjClass", "Rule-File-Binary");
      map.putString("pyApplicationName","webwb");  
      // The skin's list of rule references; a new entry is filled in for each source image not yet
      // in cssCache.
      ClipboardProperty cppRuleRef = skinPage.getProperty("pxRuleReferences");
      // Every image path below is read from this settings page, and generated paths are written
      // back to it.
      ClipboardPage data = localPage.getPage(".pyStyles(Header).pyBackground(Active)");
      boolean isCommon=data.getBoolean(".pyUseSameImageForAllPostions");
      // Compared with the literal "image" via equals, so a null or other option simply skips all
      // image work.
      String cssImgType = data.getString(".pyOption");
      // with a common image, the remaining tab images are rotated from the left and right ones
      if(isCommon && "image".equals(cssImgType)) {
        String fileName="";
        String relativePath="";
        String fileExtn="";
        String tmpString="";
        String imagePath=data.getString(".pyImageTabLeft.pyPath");
        String rightImgPath = data.getString(".pyImageTabRight.pyPath");
        /*Add a validation message if image path is given without an extension*/
        if(imagePath.trim().length() > 0 && imagePath.indexOf(".") == -1) {
          ClipboardProperty cppTemp = data.getProperty(".pyImageTabLeft.pyPath");
          cppTemp.addMessage("pyInvalidImagePath");
          return;
        } else if(rightImgPath.trim().length() > 0 && rightImgPath.indexOf(".") == -1) {
          ClipboardProperty cppTemp = data.getProperty(".pyImageTabRight.pyPath");
          cppTemp.addMessage("pyInvalidImagePath");
          return;
        }
        
        // A blank left path skips all left-side work but still lets the right image run.
        if(imagePath.trim().length() > 0) {
          //if pyPath starts with '/' remove that
          if(imagePath.indexOf("/") == 0) {
            imagePath = imagePath.substring(1);
          }
            
          // Example: "/images/tabs/left.gif" becomes "images/tabs/left.gif" after the strip,
          // giving the folder "images/tabs".
          if(imagePath.indexOf("/") > 0) {
            relativePath = imagePath.substring(0,imagePath.lastIndexOf("/"));
          } else if(relativePath.length() == 0) {
            relativePath="images";
          }
          // Needs the last '.' to come after the last '/'. Otherwise substring throws and the
          // catch ends the method. For "images/tabs/left.gif" this gives "left", then tmpString
          // "left_r" and extension "gif".
          fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.lastIndexOf("."));
          tmpString = fileName + "_r";
          fileExtn = imagePath.substring(imagePath.lastIndexOf(".")+1);
          // The left image turned 90 degrees becomes the right-top tab, for example
          // "images/tabs/left_r90.png". The path is only stored when a page comes back, so a
          // failed rotation leaves the old value in place.
          pg_img = SkinRotateImage.execute("webwb", fileName,fileExtn,"", tmpString+"90","png",relativePath,90, false, null, false, null, null);
          if(pg_img != null) {
            data.getProperty(".pyImageTabRightTop.pyPath").setValue(relativePath+"/"+tmpString+"90.png");
          }
          // Unlike the 90 and 270 calls, this call passes true and "y"; its output fills the
          // bottom-left tab.
          pg_img = SkinRotateImage.execute("webwb", fileName,fileExtn,"", tmpString+"180","png",relativePath,180, true, "y", false, null, null);
          if(pg_img != null) {
            data.getProperty(".pyImageTabBottomLeft.pyPath").setValue(relativePath+"/"+tmpString+"180.png");
          }
          pg_img = SkinRotateImage.execute("webwb", fileName,fileExtn,"", tmpString+"270","png",relativePath,270, false, null, false, null, null);
          if(pg_img != null) {
            data.getProperty(".pyImageTabLeftBottom.pyPath").setValue(relativePath+"/"+tmpString+"270.png");
          }
          
          // add references //
          pxRuleName = "webwb "+fileName+" "+fileExtn;
          pxRuleFamilyName="webwb!"+fileName+"!"+fileExtn;
      
          // The guard keys on the rule name, so a left and right image that share a file, or a
          // later call with the same cache, add only one reference.
          if(cssCache.get(pxRuleName)==null) {
            // The page returned for index -1 is filled in as the new reference entry.
            ClipboardPage cpNewReference = cppRuleRef.getPageValue(-1);
            cpNewReference.putString("pxObjClass", "Embed-Reference-Rule");
            cpNewReference.putString("pxRuleClassName", "");
            cpNewReference.putString("pxRuleObjClass", "Rule-File-Binary");
            cpNewReference.putString("pyRuleName", pxRuleName);
            cpNewReference.putString("pxRuleFamilyName", pxRuleFamilyName.toUpperCase());
            cssCache.put(pxRuleName, pxRuleName);
          }
        }
        
        // Cleared so the right image's folder fallback below is tested afresh. Without this, a
        // right path with no folder would reuse the left image's folder instead of "images".
        relativePath="";
        if(rightImgPath.trim().length() > 0) {
          //if pyPath starts with '/' remove that
          if(rightImgPath.indexOf("/") == 0) {
            rightImgPath = rightImgPath.substring(1);
          }
            
          if(rightImgPath.indexOf("/") > 0) {
            relativePath = rightImgPath.substring(0,rightImgPath.lastIndexOf("/"));
          } else if(relativePath.length() == 0) {
            relativePath="images";
          }
          fileName = rightImgPath.substring(rightImgPath.lastIndexOf("/") + 1, rightImgPath.lastIndexOf("."));
          tmpString = fileName + "_r";
          fileExtn = rightImgPath.substring(rightImgPath.lastIndexOf(".")+1);
          // The right image fills the mirror positions: 90 degrees gives right-bottom, 180 gives
          // bottom-right and 270 gives left-top.
          pg_img = SkinRotateImage.execute("webwb", fileName,fileExtn,"", tmpString+"90","png",relativePath,90, false, null, false, null, null);
          if(pg_img != null) {
            data.getProperty(".pyImageTabRightBottom.pyPath").setValue(relativePath+"/"+tmpString+"90.png");
          }
          pg_img = SkinRotateImage.execute("webwb", fileName,fileExtn,"", tmpString+"180","png",relativePath,180, true, "y", false, null, null);
          if(pg_img != null) {
            data.getProperty(".pyImageTabBottomRight.pyPath").setValue(relativePath+"/"+tmpString+"180.png");
          }
          pg_img = SkinRotateImage.execute("webwb", fileName,fileExtn,"", tmpString+"270","png",relativePath,270, false, null, false, null, null);
          if(pg_img != null) {
            data.getProperty(".pyImageTabLeftTop.pyPath").setValue(relativePath+"/"+tmpString+"270.png");
          }
          
          // add references //
          pxRuleName = "webwb "+fileName+" "+fileExtn;
          pxRuleFamilyName="webwb!"+fileName+"!"+fileExtn;
      
          if(cssCache.get(pxRuleName)==null) {
            ClipboardPage cpNewReference = cppRuleRef.getPageValue(-1);
            cpNewReference.putString("pxObjClass", "Embed-Reference-Rule");
            cpNewReference.putString("pxRuleClassName", "");
            cpNewReference.putString("pxRuleObjClass", "Rule-File-Binary");
            cpNewReference.putString("pyRuleName", pxRuleName);
            cpNewReference.putString("pxRuleFamilyName", pxRuleFamilyName.toUpperCase());
            cssCache.put(pxRuleName, pxRuleName);
          }
        }
        
      }

      // This runs for both common and separate images. It clips the right and bottom images, which
      // may have just been written by the common block above. The source extension is taken
      // from the stored path, and the output is
      // "<name>_clip.png" in the same folder.
      if ("image".equals(cssImgType)) {
        // In common mode this reads the "_r90" path just written above. In separate mode it is the
        // path the user entered, for example "images/tabs/tr.gif", which becomes
        // "images/tabs/tr_clip.png".
        String imagePath=data.getString(".pyImageTabRightTop.pyPath");     
        if(imagePath.trim().length() > 0) {
          String fileName="";
          String relativePath="";
          // These paths are not checked for a dot. A stored path whose last '.' does not follow
          // its last '/' makes substring throw, which ends the method through the catch.
          if(imagePath.indexOf("/") == 0) {
            imagePath = imagePath.substring(1);
          }
          if(imagePath.indexOf("/") > 0) {
            relativePath = imagePath.substring(0,imagePath.lastIndexOf("/"));
          } else if(relativePath.length() == 0) {
            relativePath="images";
          }
          fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.lastIndexOf("."));
          // Both right-side tabs use angle 0 with "x" and "left"; the two bottom tabs below use
          // "y" and "top".
          SkinRotateImage.execute("webwb", fileName, imagePath.substring(imagePath.lastIndexOf(".")+1),"",fileName + "_clip", "png",relativePath,0, false, null, true, "x", "left");
        }
        imagePath=data.getString(".pyImageTabRightBottom.pyPath");     
        if(imagePath.trim().length() > 0) {
          String fileName="";
          String relativePath="";
          if(imagePath.indexOf("/") == 0) {
            imagePath = imagePath.substring(1);
          }
          if(imagePath.indexOf("/") > 0) {
            relativePath = imagePath.substring(0,imagePath.lastIndexOf("/"));
          } else if(relativePath.length() == 0) {
            relativePath="images";
          }
          // The source extension is reread from the stored path, so a generated ".png" tab is read
          // as png, not as the original format.
          fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.lastIndexOf("."));
          SkinRotateImage.execute("webwb", fileName, imagePath.substring(imagePath.lastIndexOf(".")+1),"",fileName + "_clip", "png",relativePath,0, false, null, true, "x", "left");
        }
        imagePath=data.getString(".pyImageTabBottomLeft.pyPath");     
        if(imagePath.trim().length() > 0) {
          String fileName="";
          String relativePath="";
          if(imagePath.indexOf("/") == 0) {
            imagePath = imagePath.substring(1);
          }
          if(imagePath.indexOf("/") > 0) {
            relativePath = imagePath.substring(0,imagePath.lastIndexOf("/"));
          } else if(relativePath.length() == 0) {
            relativePath="images";
          }
          fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.lastIndexOf("."));
          // The bottom-left tab is clipped with "y" and "top", unlike the right-side tabs above.
          SkinRotateImage.execute("webwb", fileName, imagePath.substring(imagePath.lastIndexOf(".")+1),"",fileName + "_clip", "png",relativePath,0, false, null, true, "y", "top");
        }
        imagePath=data.getString(".pyImageTabBottomRight.pyPath");     
        if(imagePath.trim().length() > 0) {
          String fileName="";
          String relativePath="";
          if(imagePath.indexOf("/") == 0) {
            imagePath = imagePath.substring(1);
          }
          if(imagePath.indexOf("/") > 0) {
            relativePath = imagePath.substring(0,imagePath.lastIndexOf("/"));
          } else if(relativePath.length() == 0) {
            relativePath="images";
          }
          fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.lastIndexOf("."));
          SkinRotateImage.execute("webwb", fileName, imagePath.substring(imagePath.lastIndexOf(".")+1),"",fileName + "_clip", "png",relativePath,0, false, null, true, "y", "top");
        }
      }
      
      // Runs after the clip block, so in separate mode the clips above were made from the
      // user-entered images, not from these "_V" copies.
      if((!isCommon) && "image".equals(cssImgType)) {
        String imagePath=data.getString(".pyImageTabLeftBottom.pyPath");
        String fileName="";
        String relativePath="";
        String fileExtn="";
        if(imagePath.trim().length() > 0) {          
          //if pyPath starts with '/' remove that
          if(imagePath.indexOf("/") == 0) {
            imagePath = imagePath.substring(1);
          }
          
          if(imagePath.indexOf("/") > 0) {
            relativePath = imagePath.substring(0,imagePath.lastIndexOf("/"));
          } else if(relativePath.length() == 0) {
            relativePath="images";
          }
          fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.lastIndexOf("."));
          // fileExtn is declared outside the four blocks but is always reassigned before it is
          // used.
          fileExtn = imagePath.substring(imagePath.lastIndexOf(".")+1);
          // Creates "<name>_V.png" in the same folder. Unlike the common branch, the new path is
          // not written back to the settings page.
          SkinRotateImage.execute("webwb", fileName,fileExtn,"",fileName+"_V","png",relativePath,90, false, null, false, null, null);
          // As in the common branch, each positional source image gets its own reference, and the
          // cache stops duplicates.
          pxRuleName = "webwb "+fileName+" "+fileExtn;
          pxRuleFamilyName="webwb!"+fileName+"!"+fileExtn;

          if(cssCache.get(pxRuleName)==null) {
            ClipboardPage cpNewReference = cppRuleRef.getPageValue(-1);
            cpNewReference.putString("pxObjClass", "Embed-Reference-Rule");
            cpNewReference.putString("pxRuleClassName", "");
            cpNewReference.putString("pxRuleObjClass", "Rule-File-Binary");
            cpNewReference.putString("pyRuleName", pxRuleName);
            cpNewReference.putString("pxRuleFamilyName", pxRuleFamilyName.toUpperCase());
            cssCache.put(pxRuleName, pxRuleName);
          }
        }
        
        imagePath=data.getString(".pyImageTabLeftTop.pyPath");
        // fileName and relativePath are reset so the "images" fallback is evaluated for this path
        // alone.
        fileName="";
        relativePath="";
        if(imagePath.trim().length() > 0) {
          //if pyPath starts with '/' remove that
          if(imagePath.indexOf("/") == 0) {
            imagePath = imagePath.substring(1);
          }
          
          if(imagePath.indexOf("/") > 0) {
            relativePath = imagePath.substring(0,imagePath.lastIndexOf("/"));
          } else if(relativePath.length() == 0) {
            relativePath="images";
          }
          fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.lastIndexOf("."));
          fileExtn = imagePath.substring(imagePath.lastIndexOf(".")+1);
          // The left-top tab is also turned 90 degrees, the same as the left-bottom one.
          SkinRotateImage.execute("webwb", fileName,fileExtn,"",fileName+"_V","png",relativePath,90, false, null, false, null, null);
          pxRuleName = "webwb "+fileName+" "+fileExtn;
          pxRuleFamilyName="webwb!"+fileName+"!"+fileExtn;

          if(cssCache.get(pxRuleName)==null) {
            ClipboardPage cpNewReference = cppRuleRef.getPageValue(-1);
            cpNewReference.putString("pxObjClass", "Embed-Reference-Rule");
            cpNewReference.putString("pxRuleClassName", "");
            cpNewReference.putString("pxRuleObjClass", "Rule-File-Binary");
            cpNewReference.putString("pyRuleName", pxRuleName);
            cpNewReference.putString("pxRuleFamilyName", pxRuleFamilyName.toUpperCase());
            cssCache.put(pxRuleName, pxRuleName);
          }
        }
        
        imagePath=data.getString(".pyImageTabRightBottom.pyPath");
        fileName="";
        relativePath="";
        if(imagePath.trim().length() > 0) {
          //if pyPath starts with '/' remove that
          if(imagePath.indexOf("/") == 0) {
            imagePath = imagePath.substring(1);
          }
            
          if(imagePath.indexOf("/") > 0) {
            relativePath = imagePath.substring(0,imagePath.lastIndexOf("/"));
          } else if(relativePath.length() == 0) {
            relativePath="images";
          }
          fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.lastIndexOf("."));
          fileExtn = imagePath.substring(imagePath.lastIndexOf(".")+1);
          // Right-side tabs turn 270 degrees, where the left-side tabs above turn 90.
          SkinRotateImage.execute("webwb", fileName,fileExtn,"",fileName+"_V","png",relativePath,270, false, null, false, null, null);
          pxRuleName = "webwb "+fileName+" "+fileExtn;
          pxRuleFamilyName="webwb!"+fileName+"!"+fileExtn;

          if(cssCache.get(pxRuleName)==null) {
            ClipboardPage cpNewReference = cppRuleRef.getPageValue(-1);
            cpNewReference.putString("pxObjClass", "Embed-Reference-Rule");
            cpNewReference.putString("pxRuleClassName", "");
            cpNewReference.putString("pxRuleObjClass", "Rule-File-Binary");
            cpNewReference.putString("pyRuleName", pxRuleName);
            cpNewReference.putString("pxRuleFamilyName", pxRuleFamilyName.toUpperCase());
            cssCache.put(pxRuleName, pxRuleName);
          }
        }

        imagePath=data.getString(".pyImageTabRightTop.pyPath");
        fileName="";
        relativePath="";
        if(imagePath.trim().length() > 0) {
          //if pyPath starts with '/' remove that
          if(imagePath.indexOf("/") == 0) {
            imagePath = imagePath.substring(1);
          }
          if(imagePath.indexOf("/") > 0) {
            relativePath = imagePath.substring(0,imagePath.lastIndexOf("/"));
          } else if(relativePath.length() == 0) {
            relativePath="images";
          }
          fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.lastIndexOf("."));
          fileExtn = imagePath.substring(imagePath.lastIndexOf(".")+1);
          // Same as the right-bottom case: a 270-degree "_V" copy plus a reference for the source
          // image.
          SkinRotateImage.execute("webwb", fileName,fileExtn,"",fileName+"_V","png",relativePath,270, false, null, false, null, null);
          pxRuleName = "webwb "+fileName+" "+fileExtn;
          pxRuleFamilyName="webwb!"+fileName+"!"+fileExtn;

          if(cssCache.get(pxRuleName)==null) {
            ClipboardPage cpNewReference = cppRuleRef.getPageValue(-1);
            cpNewReference.putString("pxObjClass", "Embed-Reference-Rule");
            cpNewReference.putString("pxRuleClassName", "");
            cpNewReference.putString("pxRuleObjClass", "Rule-File-Binary");
            cpNewReference.putString("pyRuleName", pxRuleName);
            cpNewReference.putString("pxRuleFamilyName", pxRuleFamilyName.toUpperCase());
            cssCache.put(pxRuleName, pxRuleName);
          }
        }
      }

    }
    catch(Exception e) {
      // Only a fixed message is logged; the exception itself is not passed along. Any paths or
      // references written before the failure stay in place.
      oLog.error("exception occurred while generating the tab images for the Workform CSS");
    }
  
    // The method returns normally whether or not an exception was caught.
    return;
  }

}
