/*
 * Declares a contract for generating and updating views through the platform API. Operations cover
 * writing a view from a clipboard page or a parameter map, building view, context, dependency and
 * security metadata as JSON objects, checking a URL, updating page view metadata, listing relevant
 * fields for a data source, and updating or creating a page view. The updating and creating
 * operation can fail with rule generation or database exceptions.
 */
package com.lanritec.platform.constellationui.generation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.RuleGenerationException;

import java.util.Map;

public interface IViewEditing
{
  /**
   * Interface fields are implicitly public, static and final, so this registration runs once, when
   * the interface is initialised.
   */
  static final String VERSION = ModuleVersion.register("$Id$");

  void generateView( PegaAPI paramPegaAPI, ClipboardPage paramClipboardPage ) throws PRException;
  void generateView( PegaAPI paramPegaAPI, Map<String, String> paramMap, ClipboardProperty paramClipboardProperty ) throws PRException;
  void updateView( PegaAPI paramPegaAPI, Map<String, String> paramMap ) throws PRException;
  JsonObject generateViewMetadata( PegaAPI paramPegaAPI, Map<String, String> paramMap, ClipboardProperty paramClipboardProperty );
  JsonObject generateContextMetadata( JsonObject paramJsonObject );
  JsonObject generateDependencies( JsonObject paramJsonObject );
  JsonObject generateSecurityData( JsonObject paramJsonObject );
  boolean isValidURL( PublicAPI paramPublicAPI, String paramString ) throws PRException;
  void updatePageViewMetadata(ClipboardPage paramClipboardPage, String paramString1, String paramString2, String paramString3 );
  JsonArray getRelevantFieldForDataSource( PublicAPI paramPublicAPI, String paramString, ClipboardProperty paramClipboardProperty );
  void updateOrCreatePageView( PegaAPI paramPegaAPI, String paramString, JsonObject paramJsonObject ) throws RuleGenerationException, DatabaseException;
}
