/*
 * Plain holder for one configured database's name, user, password and URL, filled by setters and
 * stored by name in the configuration map.
 */
package reports;

public class Database
{
	private String name = null;
	private String user = null;
	private String password = null;
	private String url = null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String name)
	{
		user = name;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String name)
	{
		password = name;
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String name)
	{
		url = name;
	}
	
    /**
     * Two entries are equal only when all four fields match; hashCode combines the same fields
     * with multiplier 31, counting null as 0, so equal entries hash alike.
     */
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof Database) )
        {
            return false;
        }

        Database rm = (Database) obj;

        return name.equals( rm.getName() ) &&
                user.equals( rm.getUser() ) &&
                password.equals( rm.getPassword() ) &&
                url.equals( rm.getURL() );
    }

    public int hashCode()
    {
        int h = (name == null) ? 0 : name.hashCode();
        h = 31 * h + ((user == null) ? 0 : user.hashCode());
        h = 31 * h + ((password == null) ? 0 : password.hashCode());
        h = 31 * h + ((url == null) ? 0 : url.hashCode());
        return h;
    }
}
