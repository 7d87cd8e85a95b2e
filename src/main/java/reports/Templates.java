/*
 * Loads report template definitions from an XML file and answers questions about each template and
 * its parameters. load() clears the map and runs a SAX parse; the Handler builds Template and
 * Parameter objects from the element stream and stores each finished Template in templateMap under
 * the text of its name element. The public getters all look a template up in that map by key and,
 * for parameter queries, scan its parameter list by name. The is* methods map a parameter's
 * value-entry type, or its declared type when no entry type is given, onto a kind of input
 * control.
 */
package reports;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Until load() has run, every lookup finds an empty map and returns null or false.
 */
public class Templates
{
  /**
   * Keys are the trimmed text of each template's name element; a later template with the same name
   * replaces the earlier one.
   */
  private HashMap templateMap = new HashMap();

  /**
   * The argument must contain an underscore, because indexOf returns -1 otherwise and substring(0,
   * -1) throws; for example "Letter_42" becomes the key "Letter.xml".
   */
  public String getDocumentDescription(String reportDocumentName)
  {
    int index = reportDocumentName.indexOf("_");
    String templateName = new StringBuffer().append(reportDocumentName.substring(0,index)).append(".xml").toString();
    return(getTemplateDescription(templateName));
  }

  /**
   * Returns null for a null or blank key and for a key with no loaded template, so callers cannot
   * tell those cases apart.
   */
  public String getTemplateDescription(String reportTemplate)
  {
    if ((reportTemplate == null) || (reportTemplate.trim().equals("")))
    {
      return(null);
    }
    Template template = (Template)templateMap.get(reportTemplate);
    if (template == null)
    {
      return(null);
    }
    return(template.getDescription());
  }

  /**
   * Names come back in the order the parameter elements appeared in the file; an unknown template
   * gives null, while a template without parameters gives an empty array.
   */
  public String[] getParameterNames(String reportTemplate)
  {
    if ((reportTemplate == null) || (reportTemplate.trim().equals("")))
    {
      return(null);
    }
    Template template = (Template)templateMap.get(reportTemplate);
    if (template == null)
    {
      return(null);
    }
    List params = template.getParameters();
    String[] paramNames = new String[params.size()];

    for(int i=0; i< params.size(); i++)
    {
      Parameter p = (Parameter)params.get(i);
      paramNames[i] = p.getName();
    }

    return(paramNames);
  }

  /**
   * Shared by all parameter queries: a linear scan that returns the first parameter whose name
   * matches exactly (case-sensitive), so a duplicate name later in the list is never reached.
   */
  private Parameter getParameter(String parameterName, String reportTemplate)
  {
    if ( (reportTemplate == null) || (reportTemplate.trim().equals("")) ||
         (parameterName == null) || (parameterName.trim().equals("")) )
    {
      return(null);
    }
    Template template = (Template)templateMap.get(reportTemplate);
    if (template == null)
    {
      return(null);
    }
    Parameter param = null;
    List params = template.getParameters();
    for(int i=0; i< params.size(); i++)
    {
      param = (Parameter)params.get(i);
      if (param.getName().equals(parameterName))
      {
        break;
      }
      // Reset so that a scan that finds no match ends with null rather than the last parameter
      // checked.
      param = null;
    }
    if (param == null)
    {
      return(null);
    }
    return(param);
  }

  public String getParameterDescription(String parameterName, String reportTemplate)
  {
    Parameter param = getParameter(parameterName, reportTemplate);
    if (param == null)
    {
      return(null);
    }
    return(param.getDescription());
  }

  public String getParameterType(String parameterName, String reportTemplate)
  {
    Parameter param = getParameter(parameterName, reportTemplate);
    if (param == null)
    {
      return(null);
    }
    return(param.getType());
  }

  public String getValueEntryType(String parameterName, String reportTemplate)
  {
    Parameter p = getParameter(parameterName, reportTemplate);
    if (p == null)
    {
      return(null);
    }
    return(p.getValueEntryType());
  }

  /**
   * Splits the value-entry text on commas; StringTokenizer drops empty tokens and does not trim,
   * so "a, b,,c" yields "a", " b" and "c". An unknown parameter gives null, but a parameter with
   * no content gives an empty list.
   */
  public List getValueEntryContent(String parameterName, String reportTemplate)
  {
    Parameter p = getParameter(parameterName, reportTemplate);
    if (p == null)
    {
      return(null);
    }
    String content = p.getValueEntryContent();
    List list = new ArrayList();
    if (content == null)
    {
      return(list);
    }
    StringTokenizer st = new StringTokenizer(content,",");
    while(st.hasMoreTokens())
    {
      list.add(st.nextToken());
    }
    return(list);
  }

  /**
   * A parameter without an entry type counts as a text field unless its declared type is File or
   * Date, which isFile and isDate claim instead.
   */
  public boolean isTextField(String parameterName, String reportTemplate)
  {
    Parameter p = getParameter(parameterName, reportTemplate);
    if (p == null)
    {
      return(false);
    }
    String vet = p.getValueEntryType();
    if ( (vet == null) || (vet.trim().equals("")) )
    {
      if ( (p.getType().equalsIgnoreCase("File")) ||
           (p.getType().equalsIgnoreCase("Date")) )
      {
        return(false);
      }
      return(true);
    }
    if (vet.equalsIgnoreCase("textfield"))
    {
      return(true);
    }
    return(false);
  }

  /**
   * Unlike isFile and isDate there is no fallback to the declared type, so a select needs an
   * explicit value-entry type.
   */
  public boolean isSelect(String parameterName, String reportTemplate)
  {
    Parameter p = getParameter(parameterName, reportTemplate);
    if (p == null)
    {
      return(false);
    }
    String vet = p.getValueEntryType();
    if ( (vet == null) || (vet.trim().equals("")) )
    {
      return(false);
    }
    if (vet.equalsIgnoreCase("Select"))
    {
      return(true);
    }
    return(false);
  }

  public boolean isTextArea(String parameterName, String reportTemplate)
  {
    Parameter p = getParameter(parameterName, reportTemplate);
    if (p == null)
    {
      return(false);
    }
    String vet = p.getValueEntryType();
    if ( (vet == null) || (vet.trim().equals("")) )
    {
      return(false);
    }
    if (vet.equalsIgnoreCase("textarea"))
    {
      return(true);
    }
    return(false);
  }

  /**
   * Both checks ignore case, so an entry type "FILE" or, when blank, a declared type "File" each
   * return true.
   */
  public boolean isFile(String parameterName, String reportTemplate)
  {
    Parameter p = getParameter(parameterName, reportTemplate);
    if (p == null)
    {
      return(false);
    }
    String vet = p.getValueEntryType();
    if ( (vet == null) || (vet.trim().equals("")) )
    {
      if ( (p.getType().equalsIgnoreCase("file")) )
      {
        return(true);
      }
      return(false);
    }
    if (vet.equalsIgnoreCase("file"))
    {
      return(true);
    }
    return(false);
  }

  public boolean isCheckBox(String parameterName, String reportTemplate)
  {
    Parameter p = getParameter(parameterName, reportTemplate);
    if (p == null)
    {
      return(false);
    }
    String vet = p.getValueEntryType();
    if ( (vet == null) || (vet.trim().equals("")) )
    {
      return(false);
    }
    if (vet.equalsIgnoreCase("checkbox"))
    {
      return(true);
    }
    return(false);
  }

  /**
   * An explicit entry type takes precedence: a Date-typed parameter whose entry type is
   * "textfield" is not reported as a date.
   */
  public boolean isDate(String parameterName, String reportTemplate)
  {
    Parameter p = getParameter(parameterName, reportTemplate);
    if (p == null)
    {
      return(false);
    }
    String vet = p.getValueEntryType();
    if ( (vet == null) || (vet.trim().equals("")) )
    {
      if (p.getType().equalsIgnoreCase("Date"))
      {
        return(true);
      }
      return(false);
    }
    if (vet.equalsIgnoreCase("date"))
    {
      return(true);
    }
    return(false);
  }

  /**
   * Inner class, so instances are created through a Templates instance, as the Handler does with
   * templates.new Parameter().
   */
  class Parameter
  {
    private String name;
    private String description;
    private String type;
    private String valueEntryType;
    private String valueEntryContent;

    void setName(String s)
    {
      this.name = s;
    }

    String getName()
    {
      return(this.name);
    }

    void setDescription(String desc)
    {
      this.description = desc;
    }

    String getDescription()
    {
      return(this.description);
    }

    void setType(String t)
    {
      this.type = t;
    }

    String getType()
    {
      return(this.type);
    }

    void setValueEntryType(String et)
    {
      this.valueEntryType = et;
    }

    String getValueEntryType()
    {
      return(this.valueEntryType);
    }

    void setValueEntryContent(String ec)
    {
      this.valueEntryContent = ec;
    }

    String getValueEntryContent()
    {
      return(this.valueEntryContent);
    }

    /**
     * Two parameters are equal when their names match; the other fields are not compared.
     */
    public boolean equals(Object obj)
    {
      if (obj == null)
      {
        return(false);
      }
      if ( !(obj instanceof Parameter) )
      {
        return(false);
      }
      Parameter p = (Parameter)obj;
      if (this.name.equals(p.getName()))
      {
        return(true);
      }
      return(false);
    }

  } // END Parameter Class

  /**
   * Holds one template's name, description and its parameters in file order.
   */
  class Template
  {
    private String templateName;
    private String templateDescription;
    private List parameters;

    Template()
    {
      this.parameters = new ArrayList();
    }

    void setName(String s)
    {
      this.templateName = s;
    }

    String getName()
    {
      return(this.templateName);
    }

    void setDescription(String desc)
    {
      this.templateDescription = desc;
    }

    String getDescription()
    {
      return(this.templateDescription);
    }

    void addParameter(Parameter p)
    {
      this.parameters.add(p);
    }

    List getParameters()
    {
      return(this.parameters);
    }

  } // END Template Class

  /**
   * The map is emptied before the file is checked, so loading a missing file leaves no templates
   * at all.
   */
  public void load(String fileName)
  {
    if (this.templateMap.size() > 0)
    {
      this.templateMap.clear();
    }
    File file = new File(fileName);
    if ( !(file.exists()) )
    {
      return;
    }
    SAXParserFactory spf = SAXParserFactory.newInstance();
    try
    {
      // Do not resolve external entities
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      //Using the SAXParserFactory, create a SAXParser instance.
      SAXParser saxParser = spf.newSAXParser();

      //Define the events the Parser should be looking for,
      //define a class to handle the events, and begin parsing.
      Handler h = new Handler(this);
      // The handler writes into this object's templateMap as each template element closes.
      saxParser.parse(file, h);       

    }
    catch(Exception ex)
    {
      // Templates closed before a parse error stay in the map, since each is stored when its end
      // tag is read.
      ex.printStackTrace();
    }
    return;
  }

  /**
   * Keeps the element being read and the template and parameter under construction; it relies on
   * parameter and value-entry elements being nested inside a template, and a value-entry inside a
   * parameter.
   */
  static class Handler extends DefaultHandler
  {
    private String currentElement;
    private Template template;
    private Parameter parameter;
    private final Templates templates;
    /**
     * Collects character chunks for the current element; the parser may split one text node across
     * several characters() calls.
     */
    private final StringBuffer text = new StringBuffer();

    Handler(Templates templates)
    {
      this.templates = templates;
      this.currentElement = null;
      this.template = null;
      this.parameter = null;
    }

    public void startElement(String entryURI, String qentry, String name, Attributes atts)
    {
      // Cleared only on a start tag, so the text of one element builds up across chunks.
      this.text.setLength(0);
      if (name.equalsIgnoreCase("template"))
      {
        this.currentElement = "template";
        this.template = this.templates.new Template();
      }
      if (name.equalsIgnoreCase("name"))
      {
        this.currentElement = "name";
      }
      if (name.equalsIgnoreCase("description"))
      {
        this.currentElement = "description";
      }
      if (name.equalsIgnoreCase("parameter"))
      {
        this.currentElement = "parameter";
        this.parameter = this.templates.new Parameter();
      }
      if (name.equalsIgnoreCase("param-name"))
      {
        this.currentElement = "param-name";
      }
      if (name.equalsIgnoreCase("param-description"))
      {
        this.currentElement = "param-description";
      }
      if (name.equalsIgnoreCase("param-type"))
      {
        this.currentElement = "param-type";
      }
      if (name.equalsIgnoreCase("value-entry"))
      {
        this.currentElement = "value-entry";
        // The first attribute becomes the entry type whatever its name is; the element's text
        // later becomes the content list.
        String et = atts.getValue(0);
        this.parameter.setValueEntryType(et);
      }
      return;
    }

    public void endElement(String entryURI, String qentry, String name)
    {
      if (name.equalsIgnoreCase("parameter"))
      {
        // The same Parameter object is added once; a new one is created at the next parameter
        // start tag.
        this.template.addParameter(this.parameter);
      }
      if (name.equalsIgnoreCase("template"))
      {
        // Stored under whatever name was set by then; a template without a name element is stored
        // under the key null.
        this.templates.templateMap.put(this.template.getName(),this.template);
      }
      return;
    }

    /**
     * Because the buffer holds everything read since the start tag, each call overwrites the field
     * with the full trimmed text so far, giving the complete value after the last chunk.
     */
    public void characters(char[] ch, int start, int length)
    {
      this.text.append(ch, start, length);
      String value = this.text.toString();
      // Whitespace between tags is ignored so it cannot overwrite a value already set.
      if ( (value == null) || (value.trim().equals("")) )
      {
        return;
      }
      value = value.trim();
      if (this.currentElement.equalsIgnoreCase("name"))
      {
        this.template.setName(value);
      }
      if (this.currentElement.equalsIgnoreCase("description"))
      {
        this.template.setDescription(value);
      }
      if (this.currentElement.equalsIgnoreCase("param-name"))
      {
        this.parameter.setName(value);
      }
      if (this.currentElement.equalsIgnoreCase("param-description"))
      {
        this.parameter.setDescription(value);
      }
      if (this.currentElement.equalsIgnoreCase("param-type"))
      {
        this.parameter.setType(value);
      }
      if (this.currentElement.equalsIgnoreCase("value-entry"))
      {
        this.parameter.setValueEntryContent(value);
      }
      return;
    } 
  } // END Handler Inner Class


  /**
   * Loads a template file and prints what is known about one parameter of one template.
   */
  public static void main(String[] arg)
  {
    Templates templates = new Templates();
    templates.load("F:\\iFlow_Dev\\Reports\\WEB-INF\\JasperReports\\templates.xml");
    String paramDesc = templates.getParameterDescription("picture","Letter.xml");
    System.out.println("The description of the param 'picture' is: ");
    System.out.println(paramDesc);
    String valueEntryType = templates.getValueEntryType("picture","Letter.xml");
    System.out.println(new StringBuffer().append("Entry Value Type for 'picture' parameter is: ").append(valueEntryType).toString());
    boolean isFile = templates.isFile("picture","Letter.xml");
    if (isFile)
    {
      System.out.println("'picture' parameter is a 'file'");
    }
    else
    {
      System.out.println("'picture' parameter is not a 'file'");
    }
  }

} // END Templates
