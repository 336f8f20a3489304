package teltelor.sql;

import java.util.List;

/**
 * _st is final so that its fields have a proper happens-before relationship.
 * As the object contained in it (the Statement object) is mutable and shared
 * in the cache, it is cloned while assigning it to _st.
 */
public class CachedStatement
{
  private final StatementManager.Statement _st;

  /** On success it return a key that will be used to access this
   * SQL statement. This is a convenience method
   * 
   * @param key
   * @param sql a template sql string with key names on which the value will be set 
   * @return the key to be used to access this sql statement
   */
  public static String add(String key, String sql)
  { return StatementManager.add(key, new StringBuilder(sql));
  }

  /** On success it return a key that will be used to access this
   * SQL statement. This is a convenience method
   * 
   * @param key
   * @param sql a template sql string buffer with key names on which the value will be set 
   * @return the key to be used to access this sql statement 
   */
  public static String add(String key, StringBuffer sql)
  { StringBuilder str = new StringBuilder(sql);
    return StatementManager.add(key, str);
  }

  /** On success it return a key that will be used to access this
   * SQL statement. This is the preferable method to create a cached statement.
   * 
   * @param key
   * @param sql a template sql string builder with key names on which the value will be set 
   * @return the key to be used to access this sql statement 
   */
  public static String add(String key, StringBuilder sql)
  { return StatementManager.add(key, sql);
  }

  /**
   * Creates a statement from a copy of the template sql identified by the key.
   * Its parameters can be set using the assign methods.
   *
   * @param key
   *          key to the template sql query
   * @throws RuntimeException if no template is cached under the key
   */
  public CachedStatement(String key)
  { StatementManager.Statement st = null;

    try
    { st = StatementManager.get(key);
      if (st == null)
        throw new RuntimeException("No CachedStatement could be found with key: " + key);

      st = (StatementManager.Statement) st.clone();
    } catch (CloneNotSupportedException ex)
    { // the cached statement is Cloneable
    }

    _st = st;
  }


  /** Sets the parameter key to the given value
   * 
   * @param key a key present in the sql template
   * @param value
   */
  public void assign(String key, double value)
  { assign(key, String.valueOf(value));
  }

  /** Sets the parameter key to the given value
   * 
   * @param key a key present in the sql template
   * @param value
   */
  public void assign(String key, long value)
  { assign(key, String.valueOf(value));
  }

  /** Sets the parameter key to the given value
   * 
   * @param key a key present in the sql template
   * @param value
   */
  public void assign(String key, int value)
  { assign(key, String.valueOf(value));
  }

  /** Sets the parameter key to the given values
   * 
   * @param key a key present in the sql template
   * @param values an array with each value being surrounded by single quotes before adding to SQL
   */
  public void assign(String key, String values[])
  { if(values==null||values.length==0)
      return;
    
    String value = getQuoteFormattedValue(values);
    assign(key, value);
  }

  /** Sets the parameter key to the given list of values
   * 
   * @param key a key present in the sql template
   * @param list numbers are added comma separated, other values are surrounded by single quotes
   */
  public void assign(String key, List list)
  { if(list==null||list.isEmpty())
      return;
    
    String value=null;
    if(list.get(0) instanceof Number)
      value=getCommaSeparatedValues(list.toArray());
    else
      value=getQuoteFormattedValue(list.toArray());
    
    assign(key, value);
  }

  
  /** Sets the parameter key to the given value. The value will be used in the sql as it is and 
   * hence the caller is supposed to provide the quote formatting of the string, if needed.
   * Any single quotes within the given string will NOT be escaped.
   * 
   * @param key a key present in the sql template
   * @param value
   */
  public void assign(String key, String value)
  { if(value==null)
      return;
    
    assign(key, value, _st, 0, 0);
  }

  /** Indicates that the given value should be included in the SQL.
   * Useful if use of some reserved key word as a parameter is needed.
   * 
   * @param key
   */
  public void include(String key)
  { includeStatic(key);
  }

  /**
   * Returns the SQL created with each of its specified values in place of keys to be substituted.
   * @return the sql along with its values
   */
  public String toSqlString()
  { int len= _st._params==null ? 0 : _st._params.length;
    int carryOnDelLen = 0;
    StringBuilder sql = new StringBuilder();
    sql.append(_st._sql);

    for(int index=0; index<len; index++)
    { StatementManager.Param param = _st._params[index];

      if(param._type!=0 && !param.isValueAssigned())
      { int start = param._offset - carryOnDelLen;
        int delLen = param._type==1 ? param._length : param._key.length() + 4;
        int end = start + delLen;
        
        sql.delete(start, end);
        carryOnDelLen += delLen;
      }
    }

    return sql.toString();
  }

  /* 
   * Note: st may be a nested statement; values are always written into _st._sql
   * and never into st._sql.
   */
  private int assign(String key, String value, StatementManager.Statement st, int offset, int offsetCarry)
  { StatementManager.Param[] params= st._params;

    if(params==null)
      return offsetCarry;

    String paramKeys[]=StatementManager.splitInTwo(key, '.');
    String paramKey=paramKeys[0];
    int keyLen=paramKey.length() + 4; //<>key<>
    int carry = value.length() - keyLen;
    int len= params.length;
    
    for(int index=0; index<len; index++)
    { StatementManager.Param param = params[index];
      boolean notAssigned = !param.isValueAssigned();
      
      if(notAssigned && param._type==0 && param._key.equals(paramKey))
      { // if it is simple case then the key can be directly replaced
        int start = offset + offsetCarry + param._offset;
        _st._sql.replace(start, start + keyLen, value);
        
        if(_st==st)
          param._isValueAssigned--;
        
        offsetCarry +=carry;
      }
      else if(notAssigned && param._type==1 && param._key.equals(st._num+"_"+paramKey))
      { // if the key or some other key in this recursive call should go inside
        int start = offsetCarry + param._offset + 2; // find the relevant part of query and set it
        StatementManager.Statement cst = param._rel;
        int partCarry = assign(paramKeys[1], value, cst, start, 0);
        offsetCarry += partCarry;
        
        if(_st==st)
        { // every occurrence of the key inside the part was filled and counts
          for(StatementManager.Param partParam : cst._params)
            if(partParam._key.equals(paramKeys[1]))
              param._isValueAssigned--;
          param._length += partCarry;

          if(param.isValueAssigned()) // if recursive assignment is now done
          { // remove the two delimiter characters around it
            _st._sql.delete(param._offset, param._offset + 2);
            param._offset -= 2;

            int s = param._offset + param._length - 2;
            _st._sql.delete(s, s + 2);
            offsetCarry-=4;
          }
        }
      }
      else
      { // no offset variation if it's earlier than current key
        if(offsetCarry!=0)
          param._offset+=offsetCarry;
      }
    }

    return offsetCarry;
  }


  private void includeStatic(String key)
  { StatementManager.Param[] params= _st._params;

    if(params==null)
      return;

    int offsetCarry = 0;
    int len= params.length;
    
    for(int index=0; index<len; index++)
    { StatementManager.Param param = params[index];

      if(param._type==2 && param._key.equals(key))
      { // if this is the static key to be added
        int start = offsetCarry + param._offset;
        _st._sql.replace(start, start + param._length, param._staticValue);
      
        param._isValueAssigned--;
        offsetCarry += param._staticValue.length() - param._length;
      }
      else
      { // no offset variation if it's earlier than current key
        if (offsetCarry!=0)
          param._offset += offsetCarry;
      }
    }
  }

  
  private static String getQuoteFormattedValue(String[] values)
  { StringBuilder value = new StringBuilder();
    int len=values.length;
    
    for(int index=0; index<len; index++)
    { 
      value.append('\'');
      // single quotes inside a value are doubled
      value.append(String.valueOf(values[index]).replace("'", "''"));
      value.append('\'');
      value.append(',');
    }

    value.deleteCharAt(value.length()-1);

    return value.toString();
  }

  private static String getQuoteFormattedValue(Object[] values)
  { StringBuilder value = new StringBuilder();
    int len=values.length;
    
    for(int index=0; index<len; index++)
    { 
      value.append('\'');
      // single quotes inside a value are doubled
      value.append(String.valueOf(values[index]).replace("'", "''"));
      value.append('\'');
      value.append(',');
    }

    value.deleteCharAt(value.length()-1);

    return value.toString();
  }
  
  private static String getCommaSeparatedValues(Object[] values)
  { StringBuilder value = new StringBuilder();
    int len=values.length;
    
    for(int index=0; index<len; index++)
    { 
      value.append(String.valueOf(values[index]));
      value.append(',');
    }

    value.deleteCharAt(value.length()-1);

    return value.toString();
  }
}
