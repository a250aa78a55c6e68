package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A specification of which HTTP request parameter combinations are covered */
public class CoverageSpecification implements Serializable
{
    /**
     * Items are matched in list order; the index of an item is its identity in
     * registerActionRequest and getItem.
     */
    private static final long serialVersionUID = 3598658269391543189L;

    private static final String VERSION = ModuleVersion.register("$Id: CoverageSpecification.java 123356 2015-02-05 20:18:45Z SamRivera $");

    static final LogHelper oLog = new LogHelper(CoverageSpecification.class);

    private List<Item> items = new ArrayList<Item>();

    /** Adds a coverage item for a single request parameter
    @param name the request parameter name
    @param value the request parameter value
    */
    public void add(String name, String value)
    {
        items.add(new Item().add(name, value));
    }

    /** Adds one coverage item per value of the second parameter, each also covering the first parameter
    @param param1Name the first request parameter name
    @param param1Value the first request parameter value
    @param param2Name the second request parameter name
    @param param2Values the values of the second request parameter
    */
    public void add(String param1Name, String param1Value, String param2Name, String[] param2Values)
    {
        // Values are trimmed, so "a| b" yields items for "a" and "b".
        for (int i=0; i<param2Values.length; i++)
            items.add(new Item().add(param1Name,param1Value).add(param2Name,param2Values[i].trim()));
    }

    /** Removes the coverage items covering a request parameter
    @param paramName the request parameter name
    @param paramValue the request parameter value
    */
    public void delete(String paramName, String paramValue)
    {
        Iterator<Item> iter = items.iterator();
        while (iter.hasNext())
        {
            Item item = iter.next();
            // Removes every item covering the pair, including two-parameter items that contain it.
            if (item.covers(paramName,paramValue)) iter.remove();
        }
    }

    /** Removes the coverage items covering the first parameter and any of the values of the second parameter
    @param param1Name the first request parameter name
    @param param1Value the first request parameter value
    @param param2Name the second request parameter name
    @param param2Values the values of the second request parameter
    */
    public void delete(String param1Name, String param1Value, String param2Name, String[] param2Values)
    {
        for (Iterator<Item> itemIter = items.iterator(); itemIter.hasNext(); )
        {
            Item item = itemIter.next();
            // Only items covering the first pair and at least one listed second value are removed;
            // break prevents removing twice.
            if (item.covers(param1Name,param1Value))
                for (String param2Value:param2Values) 
                    if (item.covers(param2Name,param2Value.trim()))
                    {
                        itemIter.remove();
                        break;
                    }
        }
    }

    /**
     * Adds or deletes coverage items per a configuration string containing
     * a mixture of "name=value" and "name=value&name2=value1|value2|..." entries, separated by commas */
    private void addOrDeletePerConfiguration(String configurationString, boolean trueAdd_falseDelete)
    {
        if (StringUtils.isBlank(configurationString))
            return;
        // Example: "a=1,b=2&c=x|y" gives item a=1, then b=2 with c=x and b=2 with c=y.
        String[] additions = configurationString.split(",");
        for (int i=0; i<additions.length; i++)
        {
            String addition = additions[i];
            if (!addition.contains("&"))
            {
                // An entry without "=" throws ArrayIndexOutOfBounds; an entry with more than one
                // "=" keeps only the first two parts.
                String[] nameValue = addition.split("=");
                String name = nameValue[0].trim();
                String value = nameValue[1].trim();
                if (trueAdd_falseDelete)
                    add(name,value);
                else
                    delete(name,value);
            }
            else
            {
                String[] parameters = addition.split("&");
                // A bad entry stops processing here; entries before it have already been applied
                // and later ones are skipped.
                if (parameters.length != 2)
                {
                    oLog.error("Invalid coverage addition " + configurationString);
                    return;
                }

                String[] paramA = parameters[0].split("=");
                String nameA = paramA[0].trim();
                String valueA = paramA[1].trim();

                String[] paramB = parameters[1].split("=");
                String nameB = paramB[0].trim();
                // Untrimmed here; each split value is trimmed by add or delete.
                String valuesBDelimited = paramB[1];
                String[] valuesB = valuesBDelimited.split("\\|");

                if (trueAdd_falseDelete)
                    add(nameA,valueA,nameB,valuesB);
                else
                    delete(nameA,valueA,nameB,valuesB);
            }
        }
    }

    /** Adds coverage items per a configuration string containing
        a mixture of "name=value" and "name=value&name2=value1|value2|..." entries */
    public void addPerConfiguration(String configurationString)
    {
        addOrDeletePerConfiguration(configurationString, true);
    }

    /** Deletes coverage items per a configuration string containing
        a mixture of "name=value" and "name=value&name2=value1|value2|..." entries */
    public void deletePerConfiguration(String configurationString)
    {
        addOrDeletePerConfiguration(configurationString, false);
    }

    public void clear()
    {
        items.clear();
    }

    /**
     * @param requestData
     * @return a Coverage Item (if any) covering the request data
     */
    public Item getCoveringItem(Map<String,String> requestData)
    {
        int n = items.size();
        for (int i=0; i<n; i++)
        {
            Item item = items.get(i);
            // The first matching item in list order wins.
            if (item.covers(requestData)) return item;
        }
        return null;
    }

    public boolean covers(Map<String,String> requestData)
    {
        return null != getCoveringItem(requestData);
    }

    /**
     * Registers an action request from the harness and returns true if the harness should take the actionRequest
     */
    public boolean registerActionRequest(String harnessID, IActionRequest actionRequest)
    {
        int n = items.size();
        for (int coverageItemIndex=0; coverageItemIndex<n; coverageItemIndex++)
        {
            Item item = items.get(coverageItemIndex);
            // Stops at the first item that accepts; later items never see the request.
            if (item.registerActionRequest(harnessID, coverageItemIndex, actionRequest)) return true;
        }
        return false;
    }

    public void removeActionRequests()
    {
        int n = items.size();
        for (int coverageItemIndex=0; coverageItemIndex<n; coverageItemIndex++)
        {
            Item item = items.get(coverageItemIndex);
            item.removeActionRequests();
        }
    }

    public void removeActionRequestsByHarnessID(String harnessID)
    {
        int n = items.size();
        for (int coverageItemIndex=0; coverageItemIndex<n; coverageItemIndex++)
        {
            Item item = items.get(coverageItemIndex);
            item.removeActionRequestsByHID(harnessID);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("[");
        String delim = "";
        for (Item item:items)
        {
            sb.append(delim).append(item);
            delim=",";
        }
        sb.append("]");
        return sb.toString();
    }
    
    public Item getItem(String coverageItemString)
    {
        // Empty string means no item; non-numeric or out-of-range strings log an error and also
        // give null.
        if ("".equals(coverageItemString))
            return null;
        try
        {
            int coverageItem = Integer.parseInt(coverageItemString);
            return items.get(coverageItem);
        }
        catch(NumberFormatException e)
        {
            oLog.error("Bad coverageItemString",e);
        }
        catch(IndexOutOfBoundsException e)
        {
            oLog.error("Bad coverageItemString",e);
        }
        return null;
    }

    /**
     * One covered combination of request parameters (one or two name/value pairs), with the
     * action requests that harnesses registered under it, kept per harness ID.
     */
    public static class Item implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final Map<String,String> params = new LinkedHashMap<String,String>();
        /** Harness ID -> the action requests the harness registered under this item */
        private final Map<String,List<IActionRequest>> topActionRequests = new ConcurrentHashMap<String,List<IActionRequest>>();
        /** Harness ID -> the requests dispatched from those action requests */
        private final Map<String,List<IActionRequest>> dispatchedActionRequests = new ConcurrentHashMap<String,List<IActionRequest>>();

        Item add(String name, String value)
        {
            params.put(name, value);
            return this;
        }

        boolean covers(String name, String value)
        {
            return value != null && value.equals(params.get(name));
        }

        /** True if every parameter of the item stands in the request data with the same value */
        boolean covers(Map<String,String> requestData)
        {
            for (Map.Entry<String,String> param : params.entrySet())
            {
                if (!param.getValue().equals(requestData.get(param.getKey()))) return false;
            }
            return true;
        }

        /**
         * The harness takes the action request when all the item's parameters are among its
         * registered ones; the request then keeps the item's index as its coverage key, and the
         * requests dispatched from it are kept for requests that name that key.
         */
        boolean registerActionRequest(String harnessID, int coverageItemIndex, IActionRequest actionRequest)
        {
            String coverageItemKey = String.valueOf(coverageItemIndex);
            // First only checked, so that a partly matching request loses none of its parameters;
            // then the covered parameters are taken from it.
            for (Map.Entry<String,String> param : params.entrySet())
            {
                if (!actionRequest.prevalidate(coverageItemKey, param.getKey(), param.getValue(), false)) return false;
            }
            for (Map.Entry<String,String> param : params.entrySet())
            {
                actionRequest.prevalidate(coverageItemKey, param.getKey(), param.getValue(), true);
            }
            requestsOf(topActionRequests, harnessID).add(actionRequest);
            List<IActionRequest> dispatched = actionRequest.removeDispatchedActionRequests();
            if (dispatched != null) requestsOf(dispatchedActionRequests, harnessID).addAll(dispatched);
            return true;
        }

        private static List<IActionRequest> requestsOf(Map<String,List<IActionRequest>> map, String harnessID)
        {
            List<IActionRequest> list = map.get(harnessID);
            if (list == null)
            {
                list = new CopyOnWriteArrayList<IActionRequest>();
                map.put(harnessID, list);
            }
            return list;
        }

        private static List<IActionRequest> all(Map<String,List<IActionRequest>> map)
        {
            List<IActionRequest> list = new ArrayList<IActionRequest>();
            for (List<IActionRequest> requests : map.values()) list.addAll(requests);
            return list;
        }

        public List<IActionRequest> getTopActionRequests()
        {
            return all(topActionRequests);
        }

        public List<IActionRequest> getDispatchedActionRequests()
        {
            return all(dispatchedActionRequests);
        }

        void removeActionRequests()
        {
            topActionRequests.clear();
            dispatchedActionRequests.clear();
        }

        void removeActionRequestsByHID(String harnessID)
        {
            topActionRequests.remove(harnessID);
            dispatchedActionRequests.remove(harnessID);
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            String delim = "";
            for (Map.Entry<String,String> param : params.entrySet())
            {
                sb.append(delim).append(param.getKey()).append('=').append(param.getValue());
                delim = "&";
            }
            return sb.toString();
        }
    }
}
