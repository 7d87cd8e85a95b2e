package reports;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Who may use which report templates and see which report documents, read from an engine
 * folder's permissions.xml:
 *   <permissions>
 *     <template name="Plans.xml"> <role>Managers</role> ... </template> ...
 *   </permissions>
 * Documents are the files of the "documents" folder beside permissions.xml, named
 * <template without .xml>_<user>_<time>.pdf; a role sees the documents of its templates.
 */
public class Permissions
{
	private List allTemplates = new ArrayList();
	private Map roleTemplates = new HashMap();
	private File documentFolder = null;

	/**
	 * The previous content is dropped first; a missing or unreadable file leaves no templates.
	 */
	public void load(String permissionsFile)
	{
		allTemplates.clear();
		roleTemplates.clear();
		File file = new File(permissionsFile);
		documentFolder = new File(file.getParentFile(), "documents");
		if (!file.exists())
		{
			return;
		}
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			NodeList templates = dbf.newDocumentBuilder().parse(file).getElementsByTagName("template");
			for (int i = 0; i < templates.getLength(); i++)
			{
				Element template = (Element) templates.item(i);
				String name = template.getAttribute("name");
				allTemplates.add(name);
				NodeList roles = template.getElementsByTagName("role");
				for (int j = 0; j < roles.getLength(); j++)
				{
					String role = roles.item(j).getTextContent().trim();
					Set set = (Set) roleTemplates.get(role);
					if (set == null)
					{
						set = new HashSet();
						roleTemplates.put(role, set);
					}
					set.add(name);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public List getAllTemplates()
	{
		return allTemplates;
	}

	/**
	 * Returns null when the role is given no template.
	 */
	public Set getReportTemplates(String role)
	{
		return (Set) roleTemplates.get(role);
	}

	/**
	 * The PDF files now in the documents folder, sorted by name.
	 */
	public List getAllDocuments()
	{
		List docs = new ArrayList();
		String[] names = (documentFolder == null) ? null : documentFolder.list();
		if (names == null)
		{
			return docs;
		}
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].endsWith(".pdf") && names[i].indexOf("_") > 0)
			{
				docs.add(names[i]);
			}
		}
		return docs;
	}

	/**
	 * The documents made from the templates the role may use; null when there are none.
	 */
	public Set getReportDocuments(String role)
	{
		Set templates = getReportTemplates(role);
		if (templates == null)
		{
			return null;
		}
		Set docs = new HashSet();
		List all = getAllDocuments();
		for (int i = 0; i < all.size(); i++)
		{
			String doc = (String) all.get(i);
			if (templates.contains(doc.substring(0, doc.indexOf("_")) + ".xml"))
			{
				docs.add(doc);
			}
		}
		return docs;
	}

	/**
	 * The file of that name in the documents folder; any folder part of the name is dropped.
	 */
	public String getReportDocumentPath(String reportDocumentName)
	{
		return new File(documentFolder, new File(reportDocumentName).getName()).getPath();
	}
}
