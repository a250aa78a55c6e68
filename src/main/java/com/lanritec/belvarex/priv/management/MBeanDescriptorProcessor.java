package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.util.XMLUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanFeatureInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Processes the XML descriptor file to populate the mMBIMap hash map with ModelMBeanInfoSupport
 * objects
 * 
 * 
 */
public class MBeanDescriptorProcessor {

  /** The version of this class. */
  private static final String VERSION = ModuleVersion
      .register("$Id: MBeanDescriptorProcessor.java 32962 2012-08-10 18:54:00Z ChrisStone $");

  /** The Constant oLog. */
  private static final LogHelper oLog = new LogHelper(MBeanDescriptorProcessor.class);

  /** The descriptor name. */
  private static final String DESCRIPTOR_NAME = "PRMBeanDescriptor.xml";

  /** The descriptor name open. */
  private static final String DESCRIPTOR_NAME_OPEN = "PRMBeanDescriptorOpen.xml";

  /** The mapping of MBeanInfo classes */
  HashMap mMBIMap = null;

  /** The number of operations for each MBeanInfo */
  int mNumOperations = 0;

  /** The number of constructor for each MBeanInfo */
  int mNumConstructors = 0;

  /** Flag to indicate whether to build open MBeans */
  boolean mOpenMBean = false;

  /**
   * Constructor.
   * 
   * @param openMBean
   */
  public MBeanDescriptorProcessor(boolean openMBean) {
    mOpenMBean = openMBean;
  }

  /**
   * Returns the map of MBeanInfo objects.
   * 
   * @return HashMap The mapping of MBean info objects
   */
  public HashMap getMBeanInfoMap() {
    // Built lazily on the first call and then reused; this check is not synchronized, so two
    // threads calling it first may both parse the file.
    if (mMBIMap == null) {
      mMBIMap = new HashMap();

      // process the descriptor file
      if (mOpenMBean) {
        // The open flag only picks which descriptor resource is read; both are parsed the same
        // way.
        processDescriptor(DESCRIPTOR_NAME_OPEN);
      } else {
        processDescriptor(DESCRIPTOR_NAME);
      }
    }

    return (mMBIMap);
  } // getMBeanInfoMap

  /**
   * Process the descriptor.
   * 
   * @param descriptorFileName
   *          the descriptor file name
   */
  private void processDescriptor(String descriptorFileName) {
    // If the node is web tier only or the embedded enterprise tier is usable, every MBean is built
    // whatever its tier.
    String sWebEnv = WebEnvironment.getInstance().getEnvironmentString("com.lanritec.web.web_tier_only");
    String sEmbEnv = EmbeddedEnvironment.getInstance().getEnvironmentString("com.lanritec.embedded.is_etier_usable");

    boolean allMB = "true".equalsIgnoreCase(sWebEnv) || "true".equalsIgnoreCase(sEmbEnv);

    // The resource is resolved relative to this class's package; a missing file makes parsing
    // fail, that failure is logged, and the map stays empty.
    InputStream is = this.getClass().getResourceAsStream(descriptorFileName);
    Document doc = null;

    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      dbf.setValidating(false);
      // These settings keep the parser from loading external DTDs or entities named in the
      // descriptor.
      dbf.setExpandEntityReferences(false);
      dbf.setXIncludeAware(false);
      
      // No loading external dtd's and no external entities...
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
      dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
      
      DocumentBuilder db = dbf.newDocumentBuilder();
      doc = db.parse(is);
    } catch (Exception e) {
      oLog.error("Exception processing descriptor: failed to create Document", e); //$NON-NLS-1$
    }

    // A parse failure leaves doc null, so the method returns quietly with nothing added.
    Element parentNode = doc != null ? doc.getDocumentElement() : null;

    // see if anything is there
    if (parentNode != null) {

      // Get list of MBeans
      List mbeans = XMLUtils.getNamedChildElements(parentNode, "ModelMBean"); //$NON-NLS-1$

      if (mbeans != null) {

        for (int i = 0; i < mbeans.size(); i++) {
          Element mbean = (Element)mbeans.get(i);

          // parse out the tier
          String tier = XMLUtils.getAttributeValue(mbean, "tier").trim(); //$NON-NLS-1$

          // An MBean is kept when its tier is "enterprise" on an enterprise thread, "web" on a
          // non-enterprise thread, or when allMB is set; any other tier value is skipped.
          if ((ThreadInEtier.get() && tier.equalsIgnoreCase("enterprise")) //$NON-NLS-1$
              || (!ThreadInEtier.get() && tier.equalsIgnoreCase("web")) //$NON-NLS-1$
              || allMB) {
            buildMBeanInfo(mbean);
          }
        }
      }
    }
  }

  /**
   * Builds the MBeanInfo object for this MBean and stores it in the mMBIMap.
   * 
   * @param aBean
   *          The Element to process
   */
  private void buildMBeanInfo(Element aBean) {
    // The counters are per bean and must be reset before countOperations, since getOperationInfo
    // sizes its arrays from them.
    mNumOperations = 0;
    mNumConstructors = 0;

    // get the MBean descriptor
    Element model = XMLUtils.getNamedChildElement(aBean, "ModelMBeanDescriptor"); //$NON-NLS-1$
    String name = XMLUtils.getAttributeValue(model, "name").trim(); //$NON-NLS-1$
    String description = XMLUtils.getAttributeValue(model, "description").trim(); //$NON-NLS-1$
    DescriptorSupport ds = buildDescriptor(model);

    // build number of operations
    countOperations(aBean);

    // build the info elements
    ModelMBeanConstructorInfo[] ci = buildConstructorInfo(aBean);
    ModelMBeanAttributeInfo[] ai = buildAttributeInfo(aBean);
    ModelMBeanOperationInfo[] oi = buildOperationInfo(aBean);
    ModelMBeanNotificationInfo[] ni = buildNotificationInfo(aBean);

    // Arrays may be null when a section is missing from the XML.
    ModelMBeanInfoSupport mmi = new ModelMBeanInfoSupport(name, description, ai, ci, oi, ni, ds);

    // Add the MBean info to the hash map.
    mMBIMap.put(name, mmi);

  } // buildMBeanInfo

  /**
   * Count number of operations for the bean.
   * 
   * @param aBean
   *          The Element to process
   */
  private void countOperations(Element aBean) {
    Element top = XMLUtils.getNamedChildElement(aBean, "OperationDescriptors"); //$NON-NLS-1$

    if (top != null) {
      List infoList = XMLUtils.getNamedChildElements(top, "operation"); //$NON-NLS-1$

      if (infoList != null) {

        for (int i = 0; i < infoList.size(); i++) {
          Element oneelem = (Element)infoList.get(i);

          String role = XMLUtils.getAttributeValue(oneelem, "role").trim(); //$NON-NLS-1$
          // Every role other than "constructor" counts as an operation, including getter and
          // setter and unknown roles.
          if (role.equalsIgnoreCase("constructor")) //$NON-NLS-1$
            mNumConstructors++; // process constructor
          else
            mNumOperations++; // Process operation
        }
      }
    }
  } // countOperations

  /**
   * Creates all the attribute information in an array.
   * 
   * @param aBean
   *          The Element to process
   * 
   * @return An array of ModelMBeanAttributeInfo
   */
  private ModelMBeanAttributeInfo[] buildAttributeInfo(Element aBean) {
    ModelMBeanAttributeInfo[] info = null;
    Element top = XMLUtils.getNamedChildElement(aBean, "AttributeDescriptors"); //$NON-NLS-1$

    if (top != null) {
      List infoList = XMLUtils.getNamedChildElements(top, "attribute"); //$NON-NLS-1$

      if (infoList != null) {

        // Create the array
        info = new ModelMBeanAttributeInfo[infoList.size()];

        for (int i = 0; i < infoList.size(); i++) {
          Element oneelem = (Element)infoList.get(i);

          // get individual elements
          String name = XMLUtils.getAttributeValue(oneelem, "name").trim(); //$NON-NLS-1$
          String description = XMLUtils.getAttributeValue(oneelem, "description").trim(); //$NON-NLS-1$
          String type = XMLUtils.getAttributeValue(oneelem, "type").trim(); //$NON-NLS-1$
          String readable = XMLUtils.getAttributeValue(oneelem, "isReadable").trim(); //$NON-NLS-1$
          String writable = XMLUtils.getAttributeValue(oneelem, "isWritable").trim(); //$NON-NLS-1$
          String isIs = XMLUtils.getAttributeValue(oneelem, "isIs").trim(); //$NON-NLS-1$

          // Boolean.valueOf treats anything but "true" in any case as false, so a missing or
          // misspelled flag gives false.
          info[i] = new ModelMBeanAttributeInfo(name, type, description, Boolean.valueOf(readable).booleanValue(),
              Boolean.valueOf(writable).booleanValue(), Boolean.valueOf(isIs).booleanValue(), buildDescriptor(oneelem));
        }
      }
    }
    return (info);
  } // buildAttributeInfo

  /**
   * Creates all the constructor information in an array.
   * 
   * @param aBean
   *          The Element to process
   * 
   * @return An array of Constructor information
   */
  private ModelMBeanConstructorInfo[] buildConstructorInfo(Element aBean) {
    // Null when no constructor entries exist, because getOperationInfo creates the array only on
    // its first match.
    return ((ModelMBeanConstructorInfo[])getOperationInfo(aBean, "constructor")); //$NON-NLS-1$
  } // buildConstructorInfo

  /**
   * Creates all the operation information in an array.
   * 
   * @param aBean
   *          The Element to process
   * 
   * @return An array of ModelMBeanOperationInfo
   */
  private ModelMBeanOperationInfo[] buildOperationInfo(Element aBean) {
    ModelMBeanOperationInfo[] info = null;
    // Roles are matched by substring against this '#'-joined list, so "operation", "getter" and
    // "setter" all pass the check.
    info = (ModelMBeanOperationInfo[])getOperationInfo(aBean, "operation#getter#setter"); //$NON-NLS-1$
    return (info);
  } // buildOperationInfo

  /**
   * Creates all the notification information in an array.
   * 
   * @param aBean
   *          The Element to process
   * 
   * @return An array of ModelMBeanNotificationInfos
   */
  private ModelMBeanNotificationInfo[] buildNotificationInfo(Element aBean) {
    ModelMBeanNotificationInfo[] info = null;
    Element top = XMLUtils.getNamedChildElement(aBean, "NotificationDescriptors"); //$NON-NLS-1$

    if (top != null) {
      List infoList = XMLUtils.getNamedChildElements(top, "notification"); //$NON-NLS-1$

      if (infoList != null) {

        // Create the array
        info = new ModelMBeanNotificationInfo[infoList.size()];
        // This is declared outside the loop, so a notification with no notif list reuses the types
        // of the previous one.
        String[] types = null;

        // Add each notification to the array
        for (int i = 0; i < infoList.size(); i++) {
          Element oneelem = (Element)infoList.get(i);

          // get individual elements
          String name = XMLUtils.getAttributeValue(oneelem, "name").trim(); //$NON-NLS-1$
          String description = XMLUtils.getAttributeValue(oneelem, "description").trim(); //$NON-NLS-1$

          // process list of classes
          Element notiftype = XMLUtils.getNamedChildElement(oneelem, "notifTypes"); //$NON-NLS-1$
          // When notifTypes is absent the slot is left null in the array.
          if (notiftype != null) {

            // build the types
            List typeList = XMLUtils.getNamedChildElements(notiftype, "notif"); //$NON-NLS-1$
            if (typeList != null) {
              types = new String[typeList.size()];
              for (int j = 0; j < typeList.size(); j++) {
                Element typeelem = (Element)typeList.get(j);
                // Unlike the other values, the type is not trimmed.
                types[j] = XMLUtils.getAttributeValue(typeelem, "type"); //$NON-NLS-1$
              }
            }
            // create the info item
            info[i] = new ModelMBeanNotificationInfo(types, name, description, buildDescriptor(oneelem));
          }
        }
      }
    }
    return (info);
  } // buildNotificationInfo

  /**
   * Gets the operation information.
   * 
   * @param aBean
   *          The Element that describes the operation
   * @param opType
   *          The operation type
   * 
   * @return Array of MBeanFeatureInfo objects describing the operation(s)
   */
  private MBeanFeatureInfo[] getOperationInfo(Element aBean, String opType) {
    MBeanFeatureInfo[] info = null;

    // find the operations
    Element top = XMLUtils.getNamedChildElement(aBean, "OperationDescriptors"); //$NON-NLS-1$

    if (top != null) {
      List infoList = XMLUtils.getNamedChildElements(top, "operation"); //$NON-NLS-1$

      if (infoList != null) {
        int count = 0;

        // get the operations
        for (int i = 0; i < infoList.size(); i++) {
          Element oneelem = (Element)infoList.get(i);

          // check if it's a proper operation
          String role = XMLUtils.getAttributeValue(oneelem, "role").trim(); //$NON-NLS-1$
          // This is a substring test: an empty role matches every opType, and a role like "get"
          // would also match "getter".
          if (opType.indexOf(role.toLowerCase()) > -1) {

            // get individual elements
            String name = XMLUtils.getAttributeValue(oneelem, "name").trim(); //$NON-NLS-1$
            String description = XMLUtils.getAttributeValue(oneelem, "description").trim(); //$NON-NLS-1$
            MBeanParameterInfo[] params = getParams(oneelem);

            // is the operation a constructor
            if (role.equalsIgnoreCase("constructor")) { //$NON-NLS-1$
              if (info == null)
                info = new ModelMBeanConstructorInfo[mNumConstructors];

              // create the constructor
              info[count++] = new ModelMBeanConstructorInfo(name, description, params, buildDescriptor(oneelem));
            } else {
              if (info == null)
                info = new ModelMBeanOperationInfo[mNumOperations];

              // create the operation
              String type = XMLUtils.getAttributeValue(oneelem, "operResponseType").trim(); //$NON-NLS-1$

              // get the impact
              String simpact = XMLUtils.getAttributeValue(oneelem, "impact").trim(); //$NON-NLS-1$
              // Anything other than action, info or unknown, including an empty value, maps to
              // ACTION_INFO.
              int impact = 0;
              if (simpact.equalsIgnoreCase("action")) //$NON-NLS-1$
                impact = MBeanOperationInfo.ACTION;
              else if (simpact.equalsIgnoreCase("info")) //$NON-NLS-1$
                impact = MBeanOperationInfo.INFO;
              else if (simpact.equalsIgnoreCase("unknown")) //$NON-NLS-1$
                impact = MBeanOperationInfo.UNKNOWN;
              else
                impact = MBeanOperationInfo.ACTION_INFO;

              // add element to the array
              info[count++] = new ModelMBeanOperationInfo(name, description, params, type, impact,
                  buildDescriptor(oneelem));
            }
          }
        }
      }
    }
    return (info);
  }  // getOperationInfo

  /**
   * Gets the parameter information.
   * 
   * @param anElem
   *          The Element to process
   * 
   * @return The array of MBeanParameterInfo
   */
  private MBeanParameterInfo[] getParams(Element anElem) {
    MBeanParameterInfo[] params = null;

    // find the list of parameters
    Element top = XMLUtils.getNamedChildElement(anElem, "params"); //$NON-NLS-1$

    if (top != null) {
      List infoList = XMLUtils.getNamedChildElements(top, "param"); //$NON-NLS-1$

      // A params element with no param children gives an empty array; a missing params element
      // gives null.
      if (infoList != null) {

        // create the array
        params = new MBeanParameterInfo[infoList.size()];

        // Add each item to the array
        for (int i = 0; i < infoList.size(); i++) {
          Element oneelem = (Element)infoList.get(i);

          String name = XMLUtils.getAttributeValue(oneelem, "name").trim(); //$NON-NLS-1$
          String description = XMLUtils.getAttributeValue(oneelem, "description").trim(); //$NON-NLS-1$
          String type = XMLUtils.getAttributeValue(oneelem, "type").trim(); //$NON-NLS-1$

          // add the info item to the array
          params[i] = new MBeanParameterInfo(name, type, description);
        }
      }
    }
    return (params);
  } // getParams

  /**
   * Process the attributes in the element into a descriptor.
   * 
   * @param anElem
   *          The Element to process
   * 
   * @return The DescriptorSupport built from the element
   */
  private DescriptorSupport buildDescriptor(Element anElem) {

    // create the descriptor
    DescriptorSupport ds = new DescriptorSupport();

    // process attributes
    NamedNodeMap attlist = anElem.getAttributes();
    // Every XML attribute, including ones already used for the info fields, is copied into the
    // descriptor with its name and trimmed value.
    for (int i = 0; i < attlist.getLength(); i++) {
      Node n = attlist.item(i);

      String name = n.getNodeName().trim();
      String value = n.getNodeValue().trim();

      ds.setField(name, value);
    }

    return (ds);
  } // buildDescriptor
} // MBeanDescriptorProcessor
