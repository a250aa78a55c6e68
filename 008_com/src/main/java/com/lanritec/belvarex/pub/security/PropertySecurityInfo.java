package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Class storing property security information related to a property on the
 * clipboard
 */

public class PropertySecurityInfo
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public PropertySecurityInfo(String value)
  {
    // A null value is stored as an empty string, as in setPropValue, so getPropValue never returns
    // null.
    PropValue = (null == value ? "" : value);
    className = "";
  }

  public PropertySecurityInfo()
  {
    PropValue = "";
    className = "";
  }

  public enum PropertyType
  {
    ENCRYPTED, OBFUSCATED, UNSECURED, ENCRYPTEDANDOBFUSCATED
  }

  private PropertyType propType = PropertyType.UNSECURED;

  private String PropValue;

  private ClipboardPage primaryPage;

  private String className;

  private String propertyName;

  private boolean obfuscated;

  private boolean isFromRD;

  public PropertyType getPropType() {
    return propType;
  }

  public void setPropType(PropertyType propType) {
    if(this.propType.equals(PropertyType.ENCRYPTED) && propType.equals(PropertyType.OBFUSCATED))
      this.propType=PropertyType.ENCRYPTEDANDOBFUSCATED;
    else if(this.propType.equals(PropertyType.OBFUSCATED) && propType.equals(PropertyType.ENCRYPTED))
      this.propType=PropertyType.ENCRYPTEDANDOBFUSCATED;
    else
      this.propType = propType;
  }

  public String getPropValue() {
    return PropValue;
  }

  public void setPropValue(String propValue) {
    PropValue = ( null==propValue?"":propValue);
  }

  public ClipboardPage getPrimaryPage() {
    return primaryPage;
  }

  public void setPrimaryPage(ClipboardPage primaryPage) {
    this.primaryPage = primaryPage;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public void setPropertyName(String propertyName) {


    // The non-greedy regex empties every parenthesized part, so "Items(3).Lines(x)" becomes
    // "Items().Lines()". The name must be non-null because indexOf is called on it.
    if (propertyName.indexOf("(") != -1) {
      this.propertyName = propertyName.replaceAll("\\(.*?\\)", "\\(\\)");
    }
    else{
      this.propertyName = propertyName;
    }
  }


  public boolean isObfuscated() {
    return obfuscated;
  }

  public void setObfuscated(boolean obfuscated) {
    this.obfuscated = obfuscated;
    if(!obfuscated && propType.equals(PropertyType.ENCRYPTEDANDOBFUSCATED)){
      propType=PropertyType.ENCRYPTED;
    }
  else if(!obfuscated && propType.equals(PropertyType.OBFUSCATED)){
      propType=PropertyType.UNSECURED;
  }
  }

  public void setInfo(boolean obfuscated, String className, String propertyName, ClipboardPage primaryPage){
    setObfuscated(obfuscated);
    setClassName(className);
    setPropertyName(propertyName);
    setPrimaryPage(primaryPage);
  }


  public boolean isEncrypted(){
    // Both the plain and the combined encrypted types count as encrypted.
    return propType.equals(PropertyType.ENCRYPTED) || propType.equals(PropertyType.ENCRYPTEDANDOBFUSCATED);
  }

  public boolean isFromRD(){
    return isFromRD;
  }

  public void setFromRD(boolean isFromRD) {
    this.isFromRD = isFromRD;
  }
}
