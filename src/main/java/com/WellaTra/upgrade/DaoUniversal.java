/*
 * Builds and runs SQL for one named table through the transaction supplied by the parent class. It
 * turns Uvo field maps into parameterised INSERT, UPDATE, DELETE and count statements, and turns
 * result rows back into Uvo maps keyed by lowercase column names. Column names are read lazily
 * from a metadata-only query into fieldsmap, where the value "1" marks key columns: update splits
 * SET from WHERE by those marks, and insert, update and delete ignore fields that are not columns.
 * getSql picks paging and date-conversion templates from the configured database type, and the
 * query methods combine them with JDBC cursor positioning to return at most a requested number of
 * rows. Every method that executes SQL closes its statement through the transaction in a finally
 * block.
 */
package com.WellaTra.upgrade;

import java.io.Reader;
import java.io.StringReader;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance holds the state of one table at a time: its name, primary key, cached column map
 * and the SQL templates last built by getSql. Calls on the same object share and overwrite these
 * fields.
 */
public class DaoUniversal extends DAOParent
                                   {
	  /**
	   * Database type, read from Config.dataBase on each getSql call and compared
	   * case-insensitively with the constants below. It decides which paging SQL and date
	   * templates are built.
	   */
	  private  String dbtype;
	  /**
	   * 数据表名
	   */
	  private  String table;
	  /**
	   * 查询总数的SQL
	   */
	  private  String sqlCount;
	  /**
	   * 查询所有数据的SQL
	   */
	  private  String sqlSelect;
	  /**
	   * 查询任意一条数据的SQL
	   */
	  private  String sqlSelectOne;
	  /**
	   * 查询指定段内所有数据的SQL
	   */
	  private  String sqlSelectPk;
	  /**
	   * Template for comparing a DATE column (type code 16). getWhere replaces each '#' with a '?'
	   * placeholder, so on Oracle it becomes TO_DATE(?, 'YYYY-MM-DD'). It is null until getSql has
	   * run once.
	   */
	  private  String dateFun;
	  /**
	   * Template for TIME columns (type code 15). On Informix, MySQL and SQL Server it is just
	   * '#', which leaves a bare placeholder.
	   */
	  private  String timeFun;
	  /**
	   * Template for TIMESTAMP columns (type code 17), filled in by getSql together with the other
	   * two.
	   */
	  private  String dtFun;
	  /**
	   * 表的字段Map
	   */
	  private  HashMap fieldsmap;
	  /**
	   * 数据库类型
	   */
	  private final String DB2="DB2";
	  private final String INFORMIX="INFORMIX";
	  private final String ORACLE="ORACLE";
	  private final String MYSQL="MYSQL";
	  private final String SQLSERVER="SQLSERVER";
	  /**
	   * Single primary key column, set only by setPK(String). It is spliced into the paging SQL
	   * for DB2, Informix, Oracle and SQL Server, and findByPrimaryKey(Object) uses it as the
	   * lookup field.
	   */
	  private  String PK;
	  /**
	   * Default window for the overloads that take no start or count: reading begins at the first
	   * row and stops after at most 5000 rows.
	   */
	  private final int DEFAULTSTART=0;
	  private final int DEFAULTCOUNT=5000;
	  /**
	   * Sets only the table name. Columns are loaded later, on the first hasField or setPK call.
	   */
	  public DaoUniversal(String table) throws AppException{
		init();
		this.table =table;
	  }
	  /**
	   * The table must be assigned before setPK runs. setPK loads columns through getSql, and
	   * check() there rejects a null table.
	   */
	  public DaoUniversal(String table,String PK) throws AppException{
		init();
		this.table =table;
		this.setPK(PK);
	  }
	  /**
	   * Leaves the table unset, so setTable or findByTab must supply it before any query. Until
	   * then, check() throws AppException(22).
	   */
	  public DaoUniversal(){
		  init();
		  this.table=null;
	  }
	  /**
	   * Resets the key, the table and the column cache so the instance can serve another table.
	   * init replaces fieldsmap, so the next hasField or setPK reloads columns.
	   */
	  public void clear(){
		 this.PK=null;
		 this.table=null;
		 init();
	  }
	  /**
	   * 设置表的主键
	   * @param name 字段名
	   * @throws AppException
	   */
	  public void setPK(String name) throws AppException{
	    // Column names are loaded on first use, and a load failure is printed and then rethrown.
	    if(fieldsmap.size()<1) {
			try {
				getColumns();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
	    // The lookup uses the exact string, while getColumns stores lowercase names, so name must
	    // be passed in lowercase to be found. An unknown name falls through to the exception
	    // below.
	    if(fieldsmap.containsKey(name)){
	        fieldsmap.remove(name);
	        // Putting the name back with "1" marks it as a key column; isKeyField and update(Uvo)
	        // read that mark.
	        fieldsmap.put(name,"1");
	        this.PK=name;
	        return ;
	    }
	    Debug.prtOut(table+"中没有"+name+"字段！");
	    throw new AppException(table+"中没有"+name+"字段！");
	  }

	  /**
	   * 设置表的多个主键
	   * @param name 字段名
	   */
	  public void setPK(String[] name){
	      // This overload only marks keys in fieldsmap and leaves the PK field as it was. A
	      // failure to load columns is printed only, and names that are not columns are skipped
	      // without error.
	      if(fieldsmap.size()<1) {
			try {
				getColumns();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	      for(int i=0;i<name.length;i++){
	    	 if(fieldsmap.containsKey(name[i])) {
				fieldsmap.remove(name[i]);
				fieldsmap.put(name[i],"1");
			}
	      }
	  }

	  /**
	   * 设置数据表名称
	   * @param table 数据表名称
	   */
	  public void setTable(String table) {
	    // Only the name changes; fieldsmap keeps any columns already cached. clear() is the method
	    // that resets both.
	    this.table = table;
	  }
	  /**
	   * Runs the raw SQL through the transaction. The result is false only when executeUpdate
	   * returns -1, so a statement that changes zero rows still returns true.
	   */
	  public boolean update(String sql) throws AppException{
			int how=0;
			try {
				how=getTransaction().executeUpdate(sql);
			}
			catch(Exception ex) {
			  ex.printStackTrace();
			  throw new AppException(29,ex);
			}
			finally {
			  getTransaction().closeStmt();
			}
			if (how !=-1){
			  return true;
			}
			else {
			  return false;
			}
      }
	  /**
	   * 修改数据
	   * @param uvo
	   * @throws AppException
	   * @return boolean
	   */
	  public boolean update(Uvo uvo) throws AppException {
		if(uvo!=null)
			uvo.removeNulls();
	    String sqlUpdate = "UPDATE "+table;
	    String sqlSet =  " SET ";
	    String sqlWhere =" ";
	    String sql;
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    // List of parameter names in binding order. Non-key fields are inserted at index pos,
	    // ahead of every key field already added, so SET values always come before WHERE values.
	    // Example: fields id (key), name, age give [id], then [name, id], then [name, age, id],
	    // which matches SET name=?, age=? where id=?.
	    ArrayList arrFields = new ArrayList();
	    int pos = 0;
	    Iterator itr = uvo.fields().iterator();
	    String fd;
	    ArrayList noused= new ArrayList();
	    boolean hasValues = false;
	    boolean hasWhere = false;
	    // The first pass stops at the first non-key column so that later SET columns can be
	    // written with a leading ', '. Key columns met before it already go into the WHERE clause.
	    while(itr.hasNext()) {
	      fd=(String)itr.next();
	      if(!hasField(fd)) {
			noused.add(fd);
	        continue;
	      }
	      if(!isKeyField(fd)) {
	        sqlSet += fd + "=?";
	        arrFields.add(pos++,fd);
	        hasValues =true;
	        break;
	      } else {
	        if(hasWhere) {
			sqlWhere += " and "+fd + "=?";
	        }
	        else {
			sqlWhere += "where "+fd + "=?";
			hasWhere =true;
	        }
	        arrFields.add(fd);
	      }

	    }
	    // The second pass continues on the same iterator. It appends the remaining SET columns
	    // after a comma and joins further key columns with and; fields unknown to the table are
	    // collected in noused.
	    while(itr.hasNext()) {
	      fd=(String)itr.next();
	      if(hasField(fd)) {
	        if(!isKeyField(fd)) {
	          sqlSet += ", " + fd + "=?";
	          arrFields.add(pos++,fd);
	        } else {
		        if(hasWhere) {
		          sqlWhere += " and "+fd + "=?";
		        }
		        else {
		          sqlWhere += "where "+fd + "=?";
		          hasWhere =true;
		        }
	          arrFields.add(fd);
	        }
	      } else
	        noused.add(fd);
	    }
	    // Unknown fields are removed from the caller's Uvo, so the passed object is changed as a
	    // side effect.
	    Iterator it=noused.iterator();
	    while(it.hasNext()) {
	      String name=(String)it.next();
	      uvo.remove(name);
	    }

	    // Without at least one SET column and one key column, nothing runs and false is returned.
	    // This method therefore never issues an UPDATE without a WHERE clause.
	    if(!hasValues||!hasWhere) {
			return false;
		}
	    sql = sqlUpdate + sqlSet + sqlWhere;
	    // Positions restart at 1, and values are bound in arrFields order through setParam.
	    pos = 1;
	    int count = 0;
	    try {
	      ps = getTransaction().getPreparedStatement(sql);
	      for (itr = arrFields.iterator(); itr.hasNext(); ) {
	            String key = (String) itr.next();
	            Object value = uvo.get(key);
	            setParam(ps, pos++, value);
	      }
	      count = ps.executeUpdate();
	    }
	    catch (SQLException e) {
	    	e.printStackTrace();
	    	throw new AppException(5,"UniversalDAO::update()插入表["+table+"], SQL["+sql+"]",e);
	    }catch (Exception ex) {
	    	ex.printStackTrace();
	      throw new AppException(6,ex);
	    }finally{
	       {
	           getTransaction().closeStmt();
	       }
	       ps=null;
	    }
	    return count > 0;
	  }
	  /**
	   * Like update(String), only a -1 result counts as failure.
	   */
	  public boolean insert(String sql) throws AppException{
		int how=0;
	  	try {
	  		how=getTransaction().executeUpdate(sql);
		}
		catch(Exception ex) {
		  ex.printStackTrace();
		  throw new AppException(30,ex);
		}
		finally {
		  getTransaction().closeStmt();
		}
	  	if (how !=-1) return true;
	  	else return false;
      }
	  /**
	   * Builds INSERT INTO table (c1,c2) VALUES ( ?, ?) from the fields that are real columns.
	   * Unknown fields are skipped both when building the SQL and when binding, so column and
	   * parameter positions line up. This depends on uvo.fields() iterating in the same order on
	   * each call.
	   */
	  public boolean insert(Uvo uvo) throws AppException {
		//删除Map中数据为空的key值
		  if(uvo!=null)
			uvo.removeNulls();
	    String sqlInsert="INSERT INTO "+ table +" (";
	    String sqlValues=" VALUES ( ";
	    String sql;
	    PreparedStatement ps = null;
	    Iterator itr = uvo.fields().iterator();
	    String fd;
	    boolean hasValues=false;
	    // The first loop writes the first known column without a comma, and the second loop adds
	    // each remaining one with a leading comma.
	    while(itr.hasNext()) {
	      fd=(String)itr.next();
	      if(!hasField(fd)) {
	        continue;
	      }
	      sqlInsert +=  fd ;
	      sqlValues += "?";
	      hasValues=true;
	      break;
	    }
	    while(itr.hasNext()) {
	      fd=(String)itr.next();
	      if(hasField(fd)){
	        sqlInsert += ","+fd;
	        sqlValues += ", ?";
	      }
	    }
	    // A Uvo with no known columns throws AppException(7) rather than running an INSERT with an
	    // empty column list.
	    if(!hasValues)
	    	throw new AppException(7);
	    sqlInsert += ")";
	    sqlValues += ")";
	    sql=sqlInsert+sqlValues;
	    int pos=1;
	    int count = 0;
	    try {
	    	ps = getTransaction().getPreparedStatement(sql);
	    	List noused=new ArrayList();
	    	// Second pass over the same fields: it binds values and records unknown keys, which
	    	// are then removed from the caller's Uvo.
	    	for (itr = uvo.fields().iterator(); itr.hasNext(); ) {
	            String key = (String) itr.next();
	            if(!hasField(key)) {
	                noused.add(key);
	                continue;
	            }
	            Object value = uvo.get(key);
	            setParam(ps, pos++, value);
	    	}
		    Iterator it=noused.iterator();
		    while(it.hasNext()) {
		      String name=(String)it.next();
		      uvo.remove(name);
		    }
	      count = ps.executeUpdate();
	    }
	    catch (SQLException e) {
	    	e.printStackTrace();
	    	throw new AppException(5,"UniversalDAO::insert()插入表["+table+"], SQL["+sql+"]",e);
	    }catch (Exception ex) {
	    	ex.printStackTrace();
	      throw new AppException(15,ex);
	    }finally{
	       {
	           getTransaction().closeStmt();
	       }
	       ps=null;
	    }
	    return (count > 0);
	  }
	  /**
	   * 获得任意查询SQL符合条件的数据记录的总行数
	   * @param sql
	   * @throws AppException
	   * @return int
	   */
	  public int getAllCount(String sql) throws AppException {
		// Expects the count in the first column of the first row. rs.next() is not checked, so an
		// empty result ends in the SQLException handler when getInt reads it.
		PreparedStatement ps = null;
		ResultSet rs = null;
		int count;
	    try {
	      	ps = getTransaction().getPreparedStatement(sql);
		    rs = ps.executeQuery();
		    rs.next();
		    count = rs.getInt(1);
	    }  catch (SQLException e) {
	    	e.printStackTrace();
	      throw new AppException(8, "UniversalDAO::getAllCount(String)查询表[" + table + "], SQL["+sql+"]",e);
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	      throw new AppException(14,ex);
	    }finally{
		    getTransaction().closeStmt();
		    try {
			// ps and rs may still be null when the query failed; the empty catch absorbs any error
			// from closing them.
			ps.close();rs.close();ps=null;rs=null;
		    } catch (Exception e) {
		    }
	    }
	    return count;
	  }
	  /**
	   * 获得当前表中某条件的总数
	   * @param uvo 条件
	   * @throws AppException
	   * @return int
	   */
	  public int getAllCount(Uvo uvo) throws AppException {
	    // Every field in the Uvo becomes an equality condition, whether or not it is a column of
	    // the table. Values bind in the same iteration order. Example: fields a and b give SELECT
	    // count(*) FROM t WHERE a=? and b=? .
	    String sqlSelect="SELECT count(*) FROM "+table;
	    String sqlWhere="";
	    String sql;
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    Iterator itr = uvo.fields().iterator();
	    int count;
	    if(itr.hasNext()){
	    	sqlWhere=" WHERE ";
	    	String fd;
	    	while(itr.hasNext()) {
		      fd=(String)itr.next();
		      if(itr.hasNext()) {
				sqlWhere += fd + "=? and ";
			}
		      else {
				sqlWhere += fd + "=? ";
			}
	    	}
	    }
	    sql=sqlSelect+sqlWhere;
	    int pos=1;
	    try {
	    	ps = getTransaction().getPreparedStatement(sql);
	    	if(uvo!=null){
	    	    Iterator itr1 = uvo.fields().iterator();
	    	    while(itr1.hasNext()) {
	    	      String key = (String) itr1.next();
	    	      Object value = uvo.get(key);
	    	      setParam(ps, pos++, value);
	    	    }
	    	}
		    rs = ps.executeQuery();
		    rs.next();
		    count = rs.getInt(1);
	    }
	    catch (SQLException e) {
	    	e.printStackTrace();
	    	throw new AppException(9,"UniversalDAO::getAllCount(Uvo)查询表["+table+"], SQL["+sql+"]",e);
	    }catch (Exception ex) {
	    	ex.printStackTrace();
	      throw new AppException(13,ex);
	    }finally{
	    	getTransaction().closeStmt();
	    	try {
				ps.close();
				rs.close();
				ps=null;
				rs=null;
	    	} catch (Exception e) {
			}
	    }
	    return count;
	  }
	  public int getAllCount() throws AppException {
		  PreparedStatement ps = null;
		  ResultSet rs = null;
		  // getSql is called only to build sqlCount from the current table; the window arguments
		  // do not affect the count.
		  getSql(DEFAULTSTART,1);
		  int count;
	    try {
	      ps = getTransaction().getPreparedStatement(sqlCount);
	      rs = ps.executeQuery();
	      if(rs.next()) {
	        count =  rs.getInt(1);
	      }
	      else {
	    	  throw new AppException(10,null);
	      }
	    }catch (SQLException e) {
	    	e.printStackTrace();
	    	throw new AppException(11,null);
	    }catch (Exception ex) {
	    	ex.printStackTrace();
	      throw new AppException(12,ex);
	    }finally{
	       {
	    	   getTransaction().closeStmt();
	           try {
					ps.close();
					rs.close();
					ps=null;
					rs=null;
		           } catch (Exception e) {
				}
	       }
	    }
	    return count;
	  }
	  /**
	   * 获得当前表中主键为pk的那条数据
	   * @param pk
	   * @throws AppException
	   * @return Uvo
	   */
	  public Uvo findByPrimaryKey(Object pk) throws AppException {
		// Wraps the value in a Uvo under the PK column, so PK must have been set with
		// setPK(String).
		Uvo uvo=new Uvo();
		uvo.set(PK,pk);
	    return findByPrimaryKey(uvo);
	  }
	  /**
	   * 获得符合特定条件的一条记录
	   * @param pValueObject
	   * @throws AppException
	   * @return Uvo
	   */
	  public Uvo findByPrimaryKey(Uvo pValueObject) throws AppException {
	    // Goes through find(Uvo), which reads at most DEFAULTCOUNT rows. More than one match
	    // throws AppException(16), and no match returns null.
	    Collection coll = find(pValueObject);
	    int count=coll.size();
	    if(count>1) {
	      throw new AppException(16);
	    }
	    if (count == 1) {
	      Iterator itr = coll.iterator();
	      return (Uvo) itr.next();
	    }
	    else {
	      return null;
	    }
	  }
	  /**
	   * 根据SQL删除符合条件的数据
	   * @param sql
	   * @throws AppException
	   * @return boolean
	   */
	  public boolean delete(String sql) throws AppException{
			// Returns true only when at least one row was deleted, unlike update(String) and
			// insert(String), which test for -1.
			try {
			  return getTransaction().executeUpdate(sql)>0;
			}
			catch(Exception ex) {
			  ex.printStackTrace();
			  throw new AppException(29,ex);
			}
			finally {
			  getTransaction().closeStmt();
			}
		}
	  /**
	   * 根据条件删除符合条件的数据
	   * @param uvo 条件
	   * @throws AppException
	   * @return boolean
	   */
	  public boolean delete(Uvo uvo) throws AppException {
		  //删除Map中数据为空的key值
		  if(uvo!=null)
			  uvo.removeNulls();
		  // The WHERE clause uses only fields that are table columns, joined with and. If none are
		  // present, AppException(18) is thrown, so this method never issues a DELETE without
		  // conditions.
		  String sqlDelete = "DELETE FROM " +table;
		  String sqlWhere = " WHERE ";
		  String sql;
		  PreparedStatement ps = null;
		  ResultSet rs = null;
		  ArrayList arrFields = new ArrayList();
		  Iterator itr = uvo.fields().iterator();
		  String fd;
		  boolean hasValues = false;
		  while (itr.hasNext()) {
			  fd = (String) itr.next();
			  if (!hasField(fd)) {
				  continue;
			  }
			  sqlWhere += fd + "=?";
			  hasValues = true;
			  break;
		  }
		  while (itr.hasNext()) {
			  fd = (String) itr.next();
			  if (hasField(fd)) {
				  sqlWhere += " and " + fd + "=?";
				  hasValues = true;
			  }
		  }
		  if (!hasValues) {
			  throw new AppException(18);
		  }
		  sql = sqlDelete + sqlWhere;
		  int pos = 1;
		  int count = 0;
		  try {
			  ps = getTransaction().getPreparedStatement(sql);
			  // Binding skips the same unknown fields as the clause-building loops, which keeps
			  // the parameter positions aligned.
			  for (itr = uvo.fields().iterator(); itr.hasNext(); ) {
				  String key = (String) itr.next();
				  if (!hasField(key)) {
					  continue;
				  }
				  Object value = uvo.get(key);
				  setParam(ps, pos++, value);
			  }
			  count = ps.executeUpdate();
		  }
		  catch (SQLException e) {
			  e.printStackTrace();
			  throw new AppException(19, "UniversalDAO::delete()查询表[" + table + "], SQL[" + sql + "]", e);
		  }catch (Exception ex) {
			  ex.printStackTrace();
	  throw new AppException(12,ex);
		  }finally{
			  {
				  getTransaction().closeStmt();
				  try {
					  ps.close();
					  rs.close();
					  ps=null;
					  rs=null;
				  } catch (Exception e) {
				  }
			  }
		  }
		  return count > 0;
	  }
	  /**
	   * 查找特定条件的记录，默认0---5000
	   * @param uvo 条件
	   * @throws AppException
	   * @return Collection
	   */
	  public Collection find(Uvo uvo) throws AppException {
		  return find(uvo,DEFAULTSTART,DEFAULTCOUNT);
	  }
	  /**
	   * 查找特定条件的记录
	   * @param uvo 条件
	   * @param start 总数的记录开始位置
	   * @param count 总数的记录数量
	   * @throws AppException
	   * @return Collection
	   */

	  public Collection find(Uvo uvo,int start,int count) throws AppException {
		check();
		String en1="";
		String type1="";
		String value1="";
		// Starting from 'where 1=1' lets every condition be appended as ' and col=?'. Column names
		// and type codes come from getColumnsInfo. Uvo entries are looked up by each column name
		// exactly as the driver reports it.
		String where1="select * from "+table+" where 1=1 ";
		List params=new ArrayList();
		Collection coll = getColumnsInfo();
		if(uvo!=null){
			for(Iterator it=coll.iterator();it.hasNext();){
				Uvo map=(Uvo)it.next();
				en1=map.getString("enname");
				type1=map.getString("type1");
				// String.valueOf turns a missing or null entry into the text "null", which the
				// next test skips. Every other value is bound as its String form, whatever the
				// column type.
				value1=String.valueOf(uvo.get(en1));
				if(value1!=null&&!value1.trim().equalsIgnoreCase("null"))
					where1=where1+getWhere(en1,type1,value1,params);
			}
		}
		return find(where1,params,start,count);
	  }
	  /**
	   * 查找特定条件的记录，默认0---5000
	   * @param maps 条件
	   * @throws AppException
	   * @return Collection
	   */

	  public Collection find(Map maps) throws AppException {
		return find(maps,DEFAULTSTART,DEFAULTCOUNT);
	  }
	  /**
	   * Same as find(Uvo, ...) but reads conditions from a plain Map. maps must not be null,
	   * because this overload has no null check.
	   */
	  public Collection find(Map maps,int start,int count) throws AppException {
		String en1="";
		String type1="";
		String value1="";
		check();
		String where1="select * from "+table+" where 1=1 ";
		List params=new ArrayList();
	    Collection coll = getColumnsInfo();
	    for(Iterator it=coll.iterator();it.hasNext();){
	    	Uvo map=(Uvo)it.next();
	    	en1=map.getString("enname");
	    	type1=map.getString("type1");
	    	value1=String.valueOf(maps.get(en1));
	    	if(value1!=null&&!value1.trim().equalsIgnoreCase("null"))
	    		where1=where1+getWhere(en1,type1,value1,params);
	    }
	    return find(where1,params,start,count);
	  }
	  /**
	   * Adds the value to params before returning its fragment, so list order matches placeholder
	   * order. Codes 15, 16 and 17 from getType wrap the placeholder in timeFun, dateFun or dtFun,
	   * and every other code gives a plain en=?. Example on Oracle for DATE column d: ' and
	   * d=TO_DATE(?, 'YYYY-MM-DD')'.
	   */
	  private String getWhere(String en,String type,String value,List params){
		  String where="";
		  // 值作为参数绑定，防止拼接SQL时被注入
		  params.add(value);
		  if(type.equals("12")||type.equals("13")||type.equals("14")){
			  where=where+" and "+en+"=?";
		  }
		  else if(type.equals("15")){
			  where=" and "+en+"="+timeFun.replaceAll("#","?");
		  }
		  else if(type.equals("16")){
			  where=" and "+en+"="+dateFun.replaceAll("#","?");
		  }
		  else if(type.equals("17")){
			  where=" and "+en+"="+dtFun.replaceAll("#","?");
		  }
		  else if(type.equals("10")||type.equals("11")){
			  where=" and "+en+"=?";
		  }
		  else {
			  where=" and "+en+"=?";
		  }
		  return where;

	  }
	  /**
	   * 按表名查找数据
	   * @param tab 数据表名称
	   * @throws AppException
	   * @return Collection
	   */
	  public Collection findByTab(String tab) throws AppException{
		  return findByTab(tab,DEFAULTSTART,DEFAULTCOUNT);
	  }
	  /**
	   * 按查询SQL获取数据
	   * @param tab 数据表名称
	   * @param start
	   * @param count
	   * @throws AppException
	   * @return Collection
	   */
	  public Collection findByTab(String tab,int start,int count) throws AppException{
		// Overwrites the instance's table, so later calls on this object also use tab.
		table=tab;
	    getSql(start,count);
	    String pks="";
	    Collection coll;
	    Iterator it;
	    Uvo map;
	    // On Informix, sqlSelect contains 'in(#)'. The key values of rows start onward are fetched
	    // through sqlSelectPk, quoted, joined after the leading '-1' entry, and substituted for
	    // '#'. The leading entry keeps the IN list non-empty when no keys come back.
	    // map.getString(PK) matches because result keys are lowercase, so PK must be lowercase
	    // too.
	    if(dbtype.equalsIgnoreCase(INFORMIX)){
	    	pks="'-1'";
	    	coll=find(sqlSelectPk,start,count);
	    	for( it=coll.iterator();it.hasNext();){
	    		map=(Uvo)it.next();
	    		pks=pks+",'"+map.getString(PK)+"'";
	    	}
		    sqlSelect=sqlSelect.replaceAll("#",pks);
	        // The other databases already have the row window built into sqlSelect, and find1
	        // returns every row it yields.
	        return find1(sqlSelect);
	    }
	    else
	        return find1(sqlSelect);
	  }
	  /**
	   * 按查询SQL获得数据
	   * @param sql
	   * @throws AppException
	   * @return Collection
	   */
	  public Collection find(String sql) throws AppException {
		// Runs the SQL as given, with no parameters, and reads at most the first 5000 rows.
		return find(sql,DEFAULTSTART,DEFAULTCOUNT);
	  }
	  /**
	   * 按查询SQL获得第一行数据
	   * @param sql
	   * @throws AppException
	   * @return Uvo
	   */
	  public Uvo findByPrimarySql(String sql) throws AppException
	  {
		  // Returns only the first row, as a Uvo keyed by lowercase column names, or null when the
		  // query yields nothing. Any further rows are ignored.
		  ResultSet rs = null;
		  Uvo map = null;
		  try
		  {
			  rs = getTransaction().executeQuery(sql);
			  ResultSetMetaData rsmd = rs.getMetaData();
			  int columnCount = rsmd.getColumnCount();
			  if(rs.next())
			  {
				  map = new Uvo();
				  for(int i = 0; i < columnCount; i++)
				  {
					  String columnName = rsmd.getColumnName(i + 1);
					  if(columnName != null)
						  map.set(columnName.toLowerCase(), rs.getObject(columnName));
				  }

			  }
		  }
		  catch(SQLException se)
		  {
			  se.printStackTrace();
			  throw new AppException(se);
		  }
		  catch(Exception e)
		  {
			  e.printStackTrace();
			  throw new AppException(e);
		  }
		  finally
		  {
			  try
			  {
				  getTransaction().closeStmt();
				  try
				  {
					  rs.close();
					  rs = null;
				  }
				  catch(Exception exception) { }
			  }
			  catch(Exception exception) { }
		  }
		  return map;
	  }
	  /**
	   * The findByNone overloads forward unchanged to the matching find overloads.
	   */
	  public Collection findByNone(String sql) throws AppException{
		  return find(sql,DEFAULTSTART,DEFAULTCOUNT);
	  }
	  public Collection findByNone(Uvo uvo,int start,int count) throws AppException {
		  return find(uvo, start, count);
	  }
	  public Collection findByNone(Uvo uvo) throws AppException {
		  return find(uvo,DEFAULTSTART,DEFAULTCOUNT);
	  }
	  public Collection findByNone(String sql,int start,int count) throws AppException{
		  return find(sql,start,count);
	  }
	  /**
	   * 按查询SQL获得数据
	   * @param sql
	   * @throws AppException
	   * @return Collection
	   */
	  private Collection find1(String sql) throws AppException {
	    // Reads every row with no count limit. Any failure is rethrown as AppException(21) without
	    // the original cause.
	    ResultSet rs=null;
		  try {
		    rs=getTransaction().executeQuery( sql );
		    return getFieldsValues(rs);
		  } catch (Exception e) {
		    e.printStackTrace();
		    throw new AppException(21);
		  }finally{
		    try {
		      getTransaction().closeStmt();
		      try {
				  rs.close();
				  rs=null;
		      } catch (Exception ee) {
		      }
		    }
		    catch(Exception et) {
		    }
		  }
	  }
	  public Collection find(String sql,int start,int count)throws AppException{
		  // Null params makes the private overload run the SQL as a plain query instead of a
		  // prepared one.
		  return find(sql,null,start,count);
	  }
	  /**
	   * 按查询SQL和它的参数获得数据
	   */
	  private Collection find(String sql,List params,int start,int count)throws AppException{
		  // With params, the placeholders are bound 1-based in list order; without them, the SQL
		  // string runs directly.
		  ResultSet rs=null;
			  try {
			    if(params==null)
			    	rs=getTransaction().executeQuery( sql );
			    else{
			    	PreparedStatement ps=getTransaction().getPreparedStatement(sql);
			    	for(int i=0;i<params.size();i++)
			    		setParam(ps,i+1,params.get(i));
			    	rs=ps.executeQuery();
			    }
			    // start counts rows from 1. absolute(start-1) puts the cursor on the row before,
			    // so the next() in getFieldsValues reads row start. Example: start 11 moves to row
			    // 10 and reading begins at row 11; start 0 or 1 both read from the first row.
			    if(start>1)
			    	rs.absolute(start-1);
			    return getFieldsValues(rs,count);
			  } catch(SQLException e) {
			    e.printStackTrace();
			    throw new AppException(20,sql,e);
			  }catch (Exception e) {
			    e.printStackTrace();
			    throw new AppException(21,sql,e);
			  }finally{
			    try {
			      getTransaction().closeStmt();
			      try {
			    	  rs.close();
			    	  rs=null;
				  } catch (Exception e) {
				  }
			    }
			    catch(Exception et) {
			    }
			  }
	  }
	  /**
	   * 获得表名称
	   * @return  String
	   */
	  public String getTable() {
	    return table;
	  }
	  /**
	   * 检查表的设置信息
	   * @throws AppException
	   */
	  private void check() throws AppException {
	    if(getTable() == null) {
	      throw new AppException(22);
	    }
	  }
	  /**
	   * 初始化
	   */
	  private void init() {
	    // An empty column map is what makes hasField and setPK call getColumns on their next use.
	    fieldsmap = new HashMap();
	  }
	  /**
	   * 初始化查询SQL
	   * @param start
	   * @param count
	   * @throws AppException
	   */
	  private void getSql(int start,int count) throws AppException{
		  // Reads the database type on every call. If Config.dataBase throws, the previous dbtype
		  // is kept, and a null value falls back to INFORMIX.
		  try {
		  dbtype=Config.dataBase;
		  }catch(Exception e) {
		  }
		  if(dbtype==null)
			  dbtype=INFORMIX;
	      check();
	      if(table!=null){
		      sqlCount="select count(*) from "+table;
		      sqlSelectPk=null;
		      // DB2 numbers the rows by PK with rownumber(). BETWEEN is inclusive, so start 0 with
		      // count 10 covers rn 0 through 10.
		      if(dbtype.equalsIgnoreCase(DB2)){
		  	    sqlSelect="SELECT * FROM (SELECT "+table+".*, rownumber() "
				  +"over(ORDER BY "+PK+" ASC) AS rn  FROM " +table+") AS a1 "
				  +"WHERE a1.rn BETWEEN "+start+" AND "+(start+count);
		  	    // sqlSelectOne is used only by getColumnsInfo and getColumns to read column
		  	    // metadata, so which rows it returns does not matter.
		  	    sqlSelectOne="SELECT * FROM (SELECT "+table+".*, rownumber() "
		  	  +"over(ORDER BY "+PK+" ASC) AS rn  FROM " +table+") AS a1 "
		  	  +"WHERE a1.rn BETWEEN 1 AND 2 ";
		  	  dateFun="DATE(#)";
		  	  timeFun="TIME(#)";
		  	  dtFun="TIMESTAMP(#)";
		      }
		      else if(dbtype.equalsIgnoreCase(INFORMIX)){
			    // Informix pages in two steps. sqlSelectPk fetches the first start+count key
			    // values, and sqlSelect keeps '#' for the IN list that findByTab fills in.
			    sqlSelectPk="select first "+(start+count)+" "+PK+" from "+table;
			    sqlSelect="select * from "+table+" where "+PK+" in(#)";
			    sqlSelectOne="select first 1 * from "+table;
			    dateFun="DATE(#)";
			    timeFun="#";
			    dtFun="TIMESTAMP(#)";
		      }
		      else if(dbtype.equalsIgnoreCase(ORACLE)){
			    // Oracle keeps rows whose rownum is below start+count and whose rn is at least
			    // start. Example: start 20 and count 10 give rn 20 through 29.
			    sqlSelect="select * from (select temptbl.*, rownum as rn "
				+"from (Select * from "+table+" order by "+PK+" asc) temptbl "
				+"where rownum <"+(start+count)+") "
				+"where  rn >="+start;
			    sqlSelectOne="select * from (select temptbl.*, rownum as rn "
				+"from (Select * from "+table+" order by "+PK+" asc) temptbl "
				+"where rownum <2) "
				+"where  rn >=1";
				dateFun="TO_DATE(#, 'YYYY-MM-DD')";
				timeFun="TO_DATE(#,'HH24:MI:SS')";
				dtFun="TO_DATE(#,'YYYY-MM-DD HH24:MI:SS')";
		      }
		      else if(dbtype.equalsIgnoreCase(MYSQL)){
			    // LIMIT start, count skips start rows and returns up to count rows.
			    sqlSelect="select * from "+table+" LIMIT "+start+", "+count;
			    sqlSelectOne="select * from "+table+" LIMIT 1,2";
				dateFun="#";
				timeFun="#";
				dtFun="#";
		      }
		      else if(dbtype.equalsIgnoreCase(SQLSERVER)){
		        // Takes the first start+count rows by PK ascending, keeps the last count of them
		        // by sorting descending, then restores ascending order. Example: start 20 and
		        // count 10 give the 21st through 30th rows.
		        sqlSelect="Select top "+count+" * from ( " +
		        "Select top "+count+"  * from ( " +
		        "Select top "+(start+count)+" * from "+table+" order by "+PK+" asc" +
		        ") temptbl1 order by "+PK+" desc" +
		        ") temptbl2 order by "+PK+" asc";
		        dateFun="#";
				timeFun="#";
				dtFun="#";
			  }
		      else {
		        // Unknown database types get an unpaged select of the whole table.
		        sqlSelect="select * from "+table;
		        sqlSelectPk="select pk1 from "+table;
		        sqlSelectOne=sqlSelect;
		        dateFun="#";
		        timeFun="#";
		        dtFun="#";
		      }
	      }
	      else{
	  	  sqlSelectPk=null;
		  sqlCount=null;
		  sqlSelect=null;
	      }
	  }
	  /**
	   * 获得数据表的所有字段信息（使用ResultSet对象）
	   * @param rs ResultSet对象
	   * @return Collection 字段信息
	   * @throws AppException
	   */
	  private Collection getColumnsInfo(ResultSet rs) throws AppException {
	    // Builds one descriptive Uvo per column with enname, cnname (taken from the catalog name),
	    // type code, tag, length and property.
	    Collection coll =new ArrayList();
	    try {
	      ResultSetMetaData rsmd = rs.getMetaData();
	      int columnCount=rsmd.getColumnCount();
	      for(int i=0 ;i < columnCount ; i++){
	        Uvo map=new Uvo();
	        String columnName = rsmd.getColumnName(i + 1);
	        String columnType =getType(rsmd.getColumnType(i + 1)) ;
	        String columnLabel=rsmd.getCatalogName(i + 1);
	        String columnLen=String.valueOf(rsmd.getColumnDisplaySize(i + 1));
	        String precision=String.valueOf(rsmd.getPrecision(i + 1));
	        // property holds the JDBC nullability value, increased by 390 when the column name
	        // contains 'id'.
	        int isnull=rsmd.isNullable(i + 1);
	        if(columnName.indexOf("id")!=-1)
	        	isnull=isnull+390;
	        String scale=String.valueOf(rsmd.getScale(i + 1));
	        map.setString("enname",columnName);
	        map.setString("cnname",columnLabel);
	        map.setString("type1",columnType);
	        map.setString("tag","TEXT");
	        // For type code 17 the length is the precision alone when the scale is 255, and
	        // 'precision,scale' otherwise; other types use the display size.
	        if(columnType!=null&&columnType.trim().equals("17")){
	        	if(scale.equals("255"))
	        		map.setString("length",precision);
	        	else
	        		map.setString("length",precision+","+scale);
	        }else
	        	map.setString("length",columnLen);
	        map.setInt("property",isnull);
	        coll.add(map);
	      }
	      return coll;
	    } catch (SQLException e) {
	    	e.printStackTrace();
	    	throw new AppException(23, e);
	    } catch (Exception error) {
	    	error.printStackTrace();
	    	throw new AppException(24, error);
	    }
	  }
	  /**
	   * Runs sqlSelectOne only for its metadata and returns one Uvo per column with the driver's
	   * column name and its type code. find(Uvo) and find(Map) use the result to choose columns
	   * and comparison templates.
	   */
	  private Collection getColumnsInfo() throws AppException{
	    Collection coll =new ArrayList();
	    getSql(DEFAULTSTART,1);
	    ResultSet rs=null;
		  try {
		    rs=getTransaction().executeQuery(sqlSelectOne);
		    ResultSetMetaData rsmd = rs.getMetaData();
		    int columnCount=rsmd.getColumnCount();
		    for(int i=0 ;i < columnCount ; i++){
			  Uvo map=new Uvo();
			  String columnName = rsmd.getColumnName(i + 1);
			  String columnType =getType(rsmd.getColumnType(i + 1)) ;
			  map.setString("enname",columnName);
			  map.setString("type1",columnType);
			  coll.add(map);
		    }
		    return coll;
		  } catch (SQLException e) {
			  e.printStackTrace();
			  throw new AppException(25, e);
		  } catch (Exception error) {
			  error.printStackTrace();
			  throw new AppException(26, error);
		  }finally{
		    try {
		      getTransaction().closeStmt();
		      try {
		    	  rs.close();
		    	  rs=null;
		      } catch (Exception ee) {
		      }
		    } catch (Exception e) {
		      e.printStackTrace();
		    }
		  }

	  }
	  /**
	   * 获得取数据表的字段状态
	   * @throws AppException
	   */
	  private void getColumns() throws AppException {
	    // Fills fieldsmap with every column name, lowercased and mapped to "", so no column is a
	    // key yet; setPK adds the key marks afterwards. Names that differ only in case collapse
	    // into one entry.
	    getSql(DEFAULTSTART,1);
	    ResultSet rs=null;
	    try {
	      rs=getTransaction().executeQuery(sqlSelectOne);
	      ResultSetMetaData rsmd = rs.getMetaData();
	      int columnCount=rsmd.getColumnCount();
	      for(int i=0 ;i < columnCount ; i++){
	        String columnName = rsmd.getColumnName(i + 1);
	        fieldsmap.put(columnName.toLowerCase(),"");
		      }
	    }
	    catch (SQLException e) {
	    	e.printStackTrace();
	    	throw new AppException(27,e);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	throw new AppException(28,e);
	    }finally {
		    try {
		      getTransaction().closeStmt();
		      if(rs!=null)
			    	rs.close();
			  rs=null;
		    }
		    catch(Exception e) {
		    	e.printStackTrace();
		    }
	    }
	  }
	  /**
	   * 返回自定义的表的字段类型
	   * @param typeNum 系统真实类型
	   * @return String 自定义的类型
	   */
	  private String getType(int typeNum) {
	    // Maps JDBC types to the string codes read by getWhere and getColumnsInfo: CHAR 10,
	    // VARCHAR and LONGVARCHAR 11, integer types 12, REAL 13, decimal and floating types 14,
	    // TIME 15, DATE 16, TIMESTAMP 17 and LONGVARBINARY 18. Any other type is treated as 11.
	    String ret="";
	    if (typeNum == Types.CHAR)
	      ret = "10";
	    else if (typeNum == Types.VARCHAR||typeNum==Types.LONGVARCHAR)
	      ret = "11";
	    else if (typeNum == Types.INTEGER||typeNum==Types.BIGINT||typeNum==Types.SMALLINT)
	      ret = "12";
	    else if (typeNum == Types.REAL)
	      ret = "13";
	    else if (typeNum == Types.DECIMAL||typeNum==Types.DOUBLE||typeNum==Types.FLOAT||typeNum==Types.NUMERIC)
	      ret = "14";
	    else if (typeNum == Types.TIME)
	      ret = "15";
	    else if (typeNum == Types.DATE)
	      ret = "16";
	    else if (typeNum == Types.TIMESTAMP)
	      ret = "17";
	    else if (typeNum == Types.LONGVARBINARY)
	      ret = "18";
	    else
	      ret = "11";
	    return ret;
	  }
	  /**
	   * 从结果集读取最多count行数据
	   * @param rs 结果集
	   * @param count 最多读取的行数
	   * @return Collection
	   * @throws AppException
	   */
	  private Collection getFieldsValues(ResultSet rs,int count) throws AppException {
	    // Stops after count rows or at the end of the result, whichever comes first. Each row
	    // becomes a Uvo keyed by lowercase column names, with values fetched by column name.
	    Collection coll = new ArrayList();
	    try {
	    	ResultSetMetaData rsmd = rs.getMetaData();
	    	int columnCount = rsmd.getColumnCount();
	    	for (int j=0;j<count&&rs.next();j++) {
	    	      Uvo map = new Uvo();
	    	      for (int i = 0; i < columnCount; i++) {
	    	        String columnName = rsmd.getColumnName(i + 1);
	    	        if(columnName!=null)
	    	        	map.set(columnName.toLowerCase(), rs.getObject(columnName));
	    	        }
	    	      coll.add(map);
	    	      }
	    	}
	    catch (SQLException se) {
	    	se.printStackTrace();
	    	throw new AppException(se);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	throw new AppException(e);
	    }
	    return coll;
	  }
	  /**
	   * Same row mapping with no row limit; find1 uses it.
	   */
	  private Collection getFieldsValues(ResultSet rs) throws AppException {
		  Collection coll = new ArrayList();
		  try {
			  ResultSetMetaData rsmd = rs.getMetaData();
			  int columnCount = rsmd.getColumnCount();
			  while(rs.next()) {
				  Uvo map = new Uvo();
				  for (int i = 0; i < columnCount; i++) {
					  String columnName = rsmd.getColumnName(i + 1);
					  if(columnName!=null)
						  map.set(columnName.toLowerCase(), rs.getObject(columnName));
				  }
		        coll.add(map);
			  }
		  }
		  catch (SQLException se) {
			  se.printStackTrace();
			  throw new AppException(se);
		  } catch (Exception e) {
			  e.printStackTrace();
			  throw new AppException(e);
		  }
		  return coll;
	  }
	  /**
	   * Chooses the JDBC setter by runtime type. Timestamp and java.sql.Date use their own
	   * setters, and Strings longer than 1000 characters are streamed through a Reader. Shorter
	   * Strings use setString, and everything else, including null, goes to setObject.
	   */
	  public void setParam(PreparedStatement pre,int pos,Object o) throws SQLException{
		  if(o instanceof Timestamp){
			  pre.setTimestamp(pos,(Timestamp)o);

		  }
		  else if(o instanceof java.sql.Date){
			  pre.setDate(pos,(java.sql.Date)o);
		  }
		  else if(o instanceof String){
			  if(o==null){
				  pre.setString(pos,"");
				  return;
			  }
		      String s=(String)o;
		      if(s.length()>1000){
		      Reader r=new StringReader(s);
		      pre.setCharacterStream(pos,r,s.length());
		      }
		      else{
		    	  // An error from setString is printed and not rethrown.
		    	  try {
					pre.setString(pos,s);
				} catch (Exception e) {
					e.printStackTrace();
				}
		      }
		  }
		  else
			  pre.setObject(pos,o);
	  }
	  /**
	   * Lowercases the name before lookup. Callers check hasField first, as update(Uvo) does,
	   * because an unknown name has no entry to compare.
	   */
	  public boolean isKeyField(String name) {
	    String str = (String)fieldsmap.get(name.toLowerCase());
	    return str.equals("1");
	  }
	  /**
	   * Loads the column map on first use, then matches case-insensitively by lowercasing the
	   * name.
	   */
	  public boolean hasField(String name)throws AppException {
	    if(fieldsmap.size()<1)
			getColumns();
	    return fieldsmap.containsKey(name.toLowerCase());
	  }
	  /**
	   * Compares the stored PK with the lowercased argument, so PK must be set and stored in
	   * lowercase to match.
	   */
	  public boolean isPk(String pk){
		 return PK.equals(pk.toLowerCase());
	  }
	  /**
	   * Drops the column map reference when the object is collected.
	   */
	  public void finalize(){
		  fieldsmap=null;

	  }
	  /**
	   * Example run against a table named test keyed by id. It wires a DBTransaction into the DAO
	   * and builds several Uvo objects without passing them to any DAO call, then commits. Any
	   * exception rolls back, and the transaction is closed in every case.
	   */
	  public static void main(String[] args){

		  DBTransaction tranc = new DBTransaction(true);
		  DaoUniversal udao = null;
		  String sql="select * from test";
		  Collection  coll=null;
		  Uvo uvo=null;
		  long t1=System.currentTimeMillis();
		  try{
			  // The constructor loads the columns of test and marks id as the key, so this step
			  // already queries the database.
			  udao=new  DaoUniversal("test","id");
			  udao.setTransaction(tranc);
				  uvo=new Uvo();
				  uvo.set("id",1);
				  uvo.set("char1","aa");
				  uvo.set("f1",1.5);
				  uvo.set("date1","2006-06-08");
				  uvo=new Uvo();
				  uvo.set("id",4);
				  uvo.set("char1","testuser");
				  uvo.set("d1",99999.99);
				  uvo.set("date1",new Date(77,2,23));
				  uvo=new Uvo();
				  uvo.set("date1","2006-06-06");
				  uvo=new Uvo();
				  uvo.set("id",4);
				  uvo.set("char1","testuser");
				  uvo.set("d1",99999.99);
				  uvo.set("date1",new Date(77,2,23));
				  uvo=new Uvo();
				  uvo.set("id",1);
				  uvo.set("char1","aa");
				  uvo.set("f1",1.5);
				  uvo.set("date1","2006-06-08");
				 tranc.commit();

		  }
		  catch(Exception ex) {
			  ex.printStackTrace();
			  tranc.rollback();
		  }
		  finally {
			  tranc.close();

		  }
	  }
}
