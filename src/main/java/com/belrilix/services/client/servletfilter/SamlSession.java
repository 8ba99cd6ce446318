package com.belrilix.services.client.servletfilter;

import com.belrilix.services.client.context.ScClientContext;
import com.belrilix.services.client.saml.SamlFacade;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * The class <code>SamlSession</code> represents information read from a SAML assertion.
 */
public class SamlSession {
  private ScClientContext context;
  private Map assertionMap;
  private SamlSessionManager manager;


  /**
   * Takes its context from the manager, so the manager must already be built.
   */
  SamlSession(SamlSessionManager manager, Map assertionMap) {
    this.manager = manager;
    this.context = manager.getContext();
    this.assertionMap = assertionMap;
  }

  /**
   * If this assertion is read from a SAML session this method can be used to remove the assertion
   * from the session.
   */
  public void logout(HttpSession session) {
    manager.removeSession(session);
  }

  /**
   * Returns the subject name that the SAML assertion identifies.
   */
  public String getSubjectName() {
    // Every getter returns null when the key is missing, and a value of the wrong type throws
    // ClassCastException.
    String value = (String)assertionMap.get(SamlFacade.SAML_SUBJECT_NAME);
    context.logDebug("Reads from SamlSession; SubjectName="+value,null);
    return value;
  }

  /**
   * Returns the format of the subject name.
   * @return the subject name format or <code>null</code> if not available
   */
  public String getSubjectFormat() {
    String value = (String)assertionMap.get(SamlFacade.SAML_SUBJECT_FORMAT);
    context.logDebug("Reads from SamlSession; SubjectFormat="+value,null);
    return value;
  }

  /**
   * The name qualifier of the subject name.
   */
  public String getSubjectNameQualifier() {
    String value = (String)assertionMap.get(SamlFacade.SAML_SUBJECT_NAMEQUALIFIER);
    context.logDebug("Reads from SamlSession; SubjectNameQualifier="+value,null);
    return value;
  }

  /**
   * The method used to authenticate the subject. The method designates the mechanism by which the
   * asserting party authenticated the subject.
   */
  public String getAuthMethod() {
    String value = (String)assertionMap.get(SamlFacade.SAML_AUTHENTICATION_AUTHMETHOD);
    context.logDebug("Reads from SamlSession; AuthMethod="+value,null);
    return value;
  }

  /**
   * The date and time at which the subject was authenticated.
   */
  public Date getAuthInstance() {
    Date date = (Date)assertionMap.get(SamlFacade.SAML_AUTHENTICATION_AUTHINSTANCE);
    context.logDebug("Reads from SamlSession; AuthInstance="+date,null);
    return date;
  }

  /**
   * A time instant after which the assertion has expired, or null if not available.
   */
  public Date getNotOnOrAfter() {
    Date date = (Date)assertionMap.get(SamlFacade.SAML_CONDITIONS_NOTONORAFTER);
    context.logDebug("Reads from SamlSession; NotOnOrAfter="+date,null);
    return date;
  }

  /**
   * Returns a value from the SAML assertion set by "Attribute Acquisitions".
   * Note that the datatype of the returned object will depend on the datatype
   * returned by the Attribute Acquisition configured on the Security
   * portal.
   */
  public Object getAttribute(String namespace, String name) {
    // The key is built as "saml.attribute.<namespace>.<name>"; for example, namespace "ns" and
    // name "email" give "saml.attribute.ns.email".
    String attrName = SamlFacade.SAML_ATTRIBUTE_PREFIX+"."+namespace+"."+name;
    Object o = assertionMap.get(attrName);
    if (o != null) {
      context.logDebug("Reads SAML Attribute from SamlSession; "+attrName+"("+o.getClass().getName()+")="+o.toString(),null);
    } else {
      context.logDebug("Reads SAML Attribute from SamlSession; "+attrName+"="+o,null);
    }
    return o;
  }

  /**
   * Returns a list of values from the SAML assertion set by "Attribute Acquisitions".
   * Note that the datatype of the returned list values will depend on the datatype
   * returned by the Attribute Acquisition configured on the Security
   * portal.
   */
  public List getAttributeAsList(String namespace, String name) {
    Object o = getAttribute(namespace, name);
    // A missing attribute returns null instead of throwing.
    if (o != null && !(o instanceof List))
      throw new ClassCastException("SAML attribute "+namespace+"."+name+
                                   " is not a list of values but "+o.getClass().getName());
    return (List)o;
  }

    /**
   * Returns a string array from the SAML assertion set by "Attribute Acquisitions".
   * This is a convenience method that is similar to getAttributeAsList(...) but returns a string array instead of a list
   * @return a String array if the assertion contains a compliant attribute
   * @param namespace, the namespace for this attribute (already registered and configured on the Security Portal)
   * @param name, the name of the attribute containing the value (already registered and configured on the Security Portal)
   * @throws ClassCastException, if the attribute is not of the expected type
   */
  public String[] getAttributeAsStringArray(String namespace, String name) {
    // A missing attribute returns null, as getAttributeAsList does.
    List list = getAttributeAsList(namespace, name);
    if (list == null) return null;
    try {
      return (String[])list.toArray(new String[list.size()]);
    } catch (ArrayStoreException e) {
      // If the bad elements are all null, offendingClass stays null and the message says "contains
      // a null". When several bad elements exist, the last one found is named.
      String offendingClass=null;
      for (Iterator i=list.iterator();i.hasNext();) {
        Object element = i.next();
        if (! (element instanceof String)) {
          // an invalid object is found in the list
          if (element != null) {
            offendingClass=element.getClass().getName();
          }
        }
      }
      throw new ClassCastException("SAML attribute "+namespace+"."+name+" contains a "+offendingClass);
    }
  }

  /**
   * Returns the SAML attribute value as a String.
   * Use this method if the attribute requested is configured with a data type of String
   */
  public String getAttributeAsString(String namespace, String name) {
    Object o = getAttribute(namespace, name);
    if (o != null && !(o instanceof String)) {
      throw new ClassCastException("SAML attribute "+namespace+"."+name+
                                   " is not a string but "+o.getClass().getName());
    }
    return (String)o;
  }

  /**
   * Returns the SAML attribute value as a Date.
   * Use this method if the attribute requested is configured with a data type of Date.
   */
  public Date getAttributeAsDate(String namespace, String name) {
    Object o = getAttribute(namespace, name);
    if (o != null && !(o instanceof Date)) {
      throw new ClassCastException("SAML attribute "+namespace+"."+name+
                                   " is not a date but "+o.getClass().getName());
    }
    return (Date)o;
  }

  /**
   * Returns the SAML attribute value as a Long.
   * Use this method if the attribute requested holds a Long or an Integer value.
   */
  public Long getAttributeAsLong(String namespace, String name) {
    Object o = getAttribute(namespace, name);
    if (o != null && !(o instanceof Long)) {
      // An Integer is widened to a Long; any other Number type, such as Short, is rejected.
      if (o instanceof Integer) {
        return new Long(((Integer)o).longValue());
      }
      throw new ClassCastException("SAML attribute "+namespace+"."+name+
                                   " is not a long but "+o.getClass().getName());
    }
    return (Long)o;
  }


  public String toString() {
    String s="";
    s += "Subject                : "+getSubjectName()+"\n";
    s += "Subject format         : "+getSubjectFormat()+"\n";
    s += "Subject names qualifier: "+getSubjectNameQualifier()+"\n";
    s += "Authentication method  : "+getAuthMethod()+"\n";
    s += "Authentication instance: "+getAuthInstance()+"\n";
    s += "Attributes:"+"\n";
    if (assertionMap != null) {
      for (Iterator i=assertionMap.keySet().iterator();i.hasNext();) {
        String name = (String)i.next();
        if (name.startsWith(SamlFacade.SAML_ATTRIBUTE_PREFIX)) {
          Object value = assertionMap.get(name);
          // Strips the prefix and its following dot, so "saml.attribute.ns.email" prints as
          // "ns.email".
          s += name.substring(SamlFacade.SAML_ATTRIBUTE_PREFIX.length()+1, name.length())+": "+value+"\n";
        }
      }
    }
    return s;
  }
}
