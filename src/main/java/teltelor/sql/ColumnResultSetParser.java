package teltelor.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to get the values of one column of all the rows
 * of the result set, collected in a list in row order.
 *
 */
public class ColumnResultSetParser implements ResultSetParser
{
  private ColumnResultSetParser() throws IllegalAccessException
  { throw new IllegalAccessException("Not allowed.");
  }
  
  private final int _colNum;

  /**Specify the number of the column to read, starting from 1*/
  public ColumnResultSetParser(int colNum)
  { _colNum=colNum;
  }

  /**
   * Method may optionally return an object of the parsed result.
   * @return an object of the parsed result
   */
  public Object parseResultSet(ResultSet rs) throws SQLException
  { List list=new ArrayList();
    
    while(rs.next())
    { Object data=rs.getObject(_colNum);
      list.add(data);
    }

    return list;
  }

  /**
   * Method may optionally return the number of rows in the result set.
   * @return whatever is set
   */
  public int getRowCount()
  {  return 0;
  }
  
}
