/*
 * Holds delimited text rows that share one header, and rebuilds their column index after Java
 * deserialization. A builder supplies the header, delimiter, key index and rows. getAllRows
 * returns a read-only view, and search scans each row's raw text, returning an empty list when no
 * row matches. The index is transient, so readObject re-derives it from the header. readResolve,
 * which the serialization runtime calls afterwards, then gives that index and the delimiter to
 * every row and has each row split its raw text into values.
 */
package com.lanritec.decision.dsm.decisiondata.cache;

import com.lanritec.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultDecisionData implements DecisionData<DefaultDecisionDataRow>, Serializable
{
	private static final String VERSION = ModuleVersion.register("$Id: DefaultDecisionData.java 124223 2015-02-12 13:45:37Z SamTaylor $");

	private static final long serialVersionUID = 2961921472075765023L;
	
	private transient PropertyIndex keys;
	
	private List<DefaultDecisionDataRow> data = new ArrayList<>();
	
    private String header;
    
    private String delimiter = ",";
    
    public String getHeader()
    {
        return header;
    }

	private DefaultDecisionData(DefaultDecisionDataBuilder builder) 
	{
		this.header = DefaultDecisionDataBuilder.getHeader(builder);
		this.delimiter = DefaultDecisionDataBuilder.getDelimiter(builder);
		this.keys = DefaultDecisionDataBuilder.getKeys(builder);
		this.data = DefaultDecisionDataBuilder.getData(builder);
	}
	
	public Iterable<DefaultDecisionDataRow> getAllRows() 
	{
		return Collections.unmodifiableList(data);
	}

	public Iterable<DefaultDecisionDataRow> search(String stringValue) 
	{
		List<DefaultDecisionDataRow> result = new ArrayList<>();
		for (DefaultDecisionDataRow row : data)
	    {	
			if (row.contains(stringValue))
				result.add(row);
	    }
		
		return Collections.unmodifiableList(result);
	}

	public PropertyIndex getKeys()
	{
		return keys;
	}
	
    private void initializeKeys()
    {
    	if (StringUtils.isBlank(this.header))
    		throw new IllegalArgumentException("Cannot Initialize keys without header information");
    	
    	if (StringUtils.isBlank(this.delimiter))
    		throw new IllegalArgumentException("Cannot Initialize keys without delimiter information");
    	
        // split reads the delimiter as a regular expression, and the limit of -1 keeps trailing
        // empty fields, so the header "a,b," gives properties a, b and the empty name at ordinals
        // 0, 1 and 2, in line with the row columns.
        String[] headerProperties = this.header.split(delimiter, -1);
        
        keys = new PropertyIndex();
        
        for (String property : headerProperties)
        {
            keys.ordinal(property);
        }
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
        in.defaultReadObject();
        initializeKeys();
    }
    
    private Object readResolve() throws ObjectStreamException 
    {
    	for (DefaultDecisionDataRow row: data)
    	{
    		row.setKeys(keys);
    		row.setDelimiter(delimiter);
    		row.initValues();
    	}
    	
        return this;
    }
}
