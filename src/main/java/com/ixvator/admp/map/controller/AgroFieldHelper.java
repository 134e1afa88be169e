/*
 * Writes a map field's polygon into the PostGIS table is_field and keeps the matching records in
 * the adempiere schema in step. saveField takes one of two paths. A field with a positive id has
 * its geometry updated, or inserted if no row exists. A field with id 0 first gets a resource row
 * (plus a resource type row if the org has none) and a product row, with ids taken from
 * ad_sequence, and only then its geometry. Both paths read area and perimeter back from the
 * database, round them to two decimals and store them on the row and on the field object. The two
 * private helpers keep m_attributeinstance rows: one writes a numeric value with its text form
 * from the shared formatter nf, the other finds or creates the attribute set instance linked to a
 * resource's product.
 */
package com.ixvator.admp.map.controller;

import com.ixvator.admp.map.GlobalSettings;
import com.ixvator.admp.map.data.AgroField;
import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.NumberFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Has only static members and keeps no per-call state; the logger and the formatter nf are shared
 * by every call.
 */
public class AgroFieldHelper {

	private static final Log log = LogFactory.getLog(AgroFieldHelper.class);
	

	/**
	 * Shared formatter for the text copy of attribute values. It keeps at most two fraction digits
	 * and follows the default locale, so 3.14159 becomes 3.14 with that locale's decimal separator
	 * and grouping.
	 */
	private static final NumberFormat nf = NumberFormat.getInstance();
	static {
		nf.setMaximumFractionDigits(2);
	}
	
	/**
	 * Persists the field's outline and refreshes its area and perimeter on both the database row
	 * and the object. It returns nothing and reports failures only by printing stack traces, so
	 * each later step still runs.
	 */
	public static void saveField(AgroField field, GlobalSettings settings) {
		// A positive id with three or more points rewrites an existing field, and an id of 0 with
		// three or more points creates the records first. Null points, fewer than three points
		// (which cannot enclose an area) or a negative id match neither branch, and nothing is
		// done.
		if (field.getId() > 0 && field.getPoints() != null && field.getPoints().size()>2) {
			// SRID 4326 makes PostGIS read the WKT from toPolygon as WGS 84 longitude/latitude
			// degrees.
			String query = "update public.is_field set geom=ST_GeomFromText(?,4326) where s_resource_id=?";
			
			PreparedStatement stmt = null;
			try {
				int res = 0;
				// if no geometry row exists yet, the second attempt inserts it
				int attempt = 0;
				// res > 0 ends the loop after either statement succeeds. If the insert also
				// affects no row, attempt reaches 2 and the loop stops with the field still dirty.
				while (res == 0 && attempt < 2) {
					attempt++;
					stmt = DBProvider.prepareStatement(query, null);
					stmt.setString(1, DBProvider.toPolygon(field.getPoints()));
					stmt.setLong(2, field.getId());
					res = stmt.executeUpdate();
					if (res > 0) {
						// The dirty flag is cleared only here, once a geometry row was written.
						field.setDirty(false);
						continue;
					}
					// The update's statement is closed before the next pass, because stmt is
					// reassigned when the insert is prepared.
					DBProvider.close(null, stmt);
					
					log.info("insert field");
					//insert
					query = "insert into public.is_field (geom, s_resource_id) values (ST_GeomFromText(?,4326),?)";
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (stmt != null) {
					DBProvider.close(null, stmt);
				}
			}
			
			// get area and perimeter
			String paramSQL = "select ST_area(geom::geography)/10000  as area, st_perimeter(geom::geography)/1000 as perimeter from is_field where s_resource_id=?";
			// Area and perimeter are measured on the geography cast, so ST_Area gives square
			// metres and ST_Perimeter gives metres. Dividing by 10000 and 1000 turns them into
			// hectares and kilometres, so a 200 m by 100 m rectangle gives 2.0 and 0.6.
			PreparedStatement paramStmt = null;
			ResultSet paramRes = null;
			double area=0;
			double perimeter=0;
			try {
				paramStmt = DBProvider.prepareStatement(paramSQL, null);
				paramStmt.setLong(1, field.getId());
				
				paramRes = paramStmt.executeQuery();
				// If several rows share the resource id, the last one read wins. If none exists,
				// both values stay 0 and 0 is written back.
				while (paramRes.next()) {
					area  = paramRes.getDouble(1);
					perimeter = paramRes.getDouble(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBProvider.close(paramRes, paramStmt);
			}
			
			// Rounds to two decimals: 12.3456 becomes 1234.56, rounds to 1235 and divides back to
			// 12.35.
			area  = Math.round(area*100)/100.0;
			perimeter = Math.round(perimeter*100)/100.0;
			log.info("area="+area);
			log.info("perimeter="+perimeter);
			
			// save area
			
			long m_attributesetinstance_id = 0;
			
			// Stores the rounded values rather than the raw measures, so the row and the field
			// object hold the same numbers.
			String isf = "update is_field set area=?, perimeter=? where s_resource_id=?";		 
			PreparedStatement isfStmt = null;
			try {
				 isfStmt = DBProvider.prepareStatement(isf, null);
				 isfStmt.setDouble(1, area);
				 isfStmt.setDouble(2, perimeter);
				 isfStmt.setLong(3, field.getId());
				 isfStmt.executeUpdate();
			 } catch (Exception e) {
				 e.printStackTrace();
			 } finally {
				 DBProvider.close(null, isfStmt);
			 }
			 
			 // The object gets the rounded values even when the queries above failed, in which
			 // case both are 0.
			 field.setArea(area);
			 field.setPerimeter(perimeter);
			
		} else if (field.getPoints() != null && field.getPoints().size()>2 && field.getId()==0) {
			
			// Looks up the current org's resource type by the fixed name in the query. With
			// several matches the last row read is used. With none the id stays 0, which triggers
			// creating the type below.
			String query = "select s_resourcetype_id from adempiere.s_resourcetype where ad_org_id=? and name = 'Поле'";
			
			PreparedStatement paramStmt = null;
			ResultSet paramRes = null;
			long s_resourcetype_id=0;
			try {
				paramStmt = DBProvider.prepareStatement(query, null);
				paramStmt.setLong(1, DBProvider.getCurrentOrgID());
				paramRes = paramStmt.executeQuery();
				while (paramRes.next()) {
					s_resourcetype_id = paramRes.getInt(1);
				}
								
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBProvider.close(paramRes, paramStmt);
			}
			
			// 0 means no matching type was found. A new one gets the current S_ResourceType
			// sequence value as its id, and the sequence is then advanced by one.
			if (s_resourcetype_id==0) {
				query = "select currentnext from adempiere.ad_sequence where name='S_ResourceType'";
				try {
					paramStmt = DBProvider.prepareStatement(query, null);
					paramRes = paramStmt.executeQuery();
					while (paramRes.next()) {
						s_resourcetype_id = paramRes.getInt(1);
					}
									
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					DBProvider.close(paramRes, paramStmt);
				}
				
				// create s_resource_type
				
				//get m_product_category_id
				query = "select m_product_category_id from adempiere.m_product_category where ad_client_id=?";
				// Only the client is matched, so with several categories the last row returned is
				// used. None leaves 0, which is still written into the insert.
				long m_product_category_id=0;
				try {
					paramStmt = DBProvider.prepareStatement(query, null);
					paramStmt.setLong(1, DBProvider.getCurrentClientID());
					paramRes = paramStmt.executeQuery();
					while (paramRes.next()) {
						m_product_category_id = paramRes.getInt(1);
					}
									
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					DBProvider.close(paramRes, paramStmt);
				}
				
				//get c_taxcategory_id
				query = "select c_taxcategory_id from adempiere.c_taxcategory where ad_client_id=?";
				// Chosen the same way as the category: the last row for the current client, or 0.
				long c_taxcategory_id=0;
				try {
					paramStmt = DBProvider.prepareStatement(query, null);
					paramStmt.setLong(1, DBProvider.getCurrentClientID());
					paramRes = paramStmt.executeQuery();
					while (paramRes.next()) {
						c_taxcategory_id = paramRes.getInt(1);
					}
									
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					DBProvider.close(paramRes, paramStmt);
				}
				
				// createdby/updatedby 111 and c_uom_id 100 are fixed literals in the statement,
				// and value and name both reuse the lookup name, so the next lookup for this org
				// finds the new type.
				query = "insert into adempiere.s_resourcetype(s_resourcetype_id,ad_client_id,ad_org_id,createdby,updatedby,value,name,c_uom_id,m_product_category_id,c_taxcategory_id) values (?,?,?,111,111,'Поле','Поле',100,?,?)";		 
				PreparedStatement isfStmt = null;
				try {
					 isfStmt = DBProvider.prepareStatement(query, null);
					 
					 isfStmt.setLong(1, s_resourcetype_id);
					 isfStmt.setLong(2, DBProvider.getCurrentClientID());
					 isfStmt.setLong(3, DBProvider.getCurrentOrgID());
					 isfStmt.setLong(4, m_product_category_id);
					 isfStmt.setLong(5, c_taxcategory_id);
					
					 
					 isfStmt.executeUpdate();
				 } catch (Exception e) {
					 e.printStackTrace();
				 } finally {
					 DBProvider.close(null, isfStmt);
				 }
				 
				// Runs whether or not the insert succeeded, since that failure is only printed, so
				// the next type created reads a higher id.
				query = "update adempiere.ad_sequence set currentnext=currentnext+1 where name='S_ResourceType'";
				try {
					 isfStmt = DBProvider.prepareStatement(query, null);
					 isfStmt.executeUpdate();
				 } catch (Exception e) {
					 e.printStackTrace();
				 } finally {
					 DBProvider.close(null, isfStmt);
				 }
			}
			
			long s_resource_id=0;
			query = "select currentnext from adempiere.ad_sequence where name='S_Resource'";
			try {
				paramStmt = DBProvider.prepareStatement(query, null);
				paramRes = paramStmt.executeQuery();
				while (paramRes.next()) {
					// The resource id is the sequence value itself, and the sequence is bumped
					// below. For example, currentnext 1000 gives id 1000 and leaves the sequence
					// at 1001.
					s_resource_id = paramRes.getInt(1);
				}
								
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBProvider.close(paramRes, paramStmt);
			}
			
			long m_warehouse_id=0;
			// The warehouse is chosen by client only: the last row read is used, or 0 when the
			// client has none.
			query = "select m_warehouse_id from adempiere.m_warehouse where ad_client_id=?";
			try {
				paramStmt = DBProvider.prepareStatement(query, null);
				paramStmt.setLong(1, DBProvider.getCurrentClientID());
				paramRes = paramStmt.executeQuery();
				while (paramRes.next()) {
					m_warehouse_id = paramRes.getInt(1);
				}
								
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBProvider.close(paramRes, paramStmt);
			}
			
			//create s_resource
			query = "insert into adempiere.s_resource(s_resource_id,ad_client_id,ad_org_id,createdby,updatedby,value,name,s_resourcetype_id,m_warehouse_id,dailycapacity,waitingtime,manufacturingresourcetype,queuingtime,isagrofield) values (?,?,?,111,111,?,?,?,?,0,0,'FL',0,'Y')";		 
			PreparedStatement isfStmt = null;
			try {
				 isfStmt = DBProvider.prepareStatement(query, null);
				 
				 isfStmt.setLong(1, s_resource_id);
				 isfStmt.setLong(2, DBProvider.getCurrentClientID());
				 isfStmt.setLong(3, DBProvider.getCurrentOrgID());
				 // An empty name falls back to the id as text, so id 1000 is stored with value and
				 // name "1000". The product insert below applies the same rule.
				 if (field!=null && field.getName().length()>0) {
					 isfStmt.setString(4, field.getName());
					 isfStmt.setString(5, field.getName());
				 } else {
					 isfStmt.setString(4, s_resource_id+"");
					 isfStmt.setString(5, s_resource_id+"");
				 }
				 isfStmt.setLong(6, s_resourcetype_id);
				 isfStmt.setLong(7, m_warehouse_id);
				 
				 isfStmt.executeUpdate();
			 } catch (Exception e) {
				 e.printStackTrace();
				 // Returning here leaves the field's id at 0 and skips the sequence update, the
				 // product row and the geometry. A later call with the same field therefore takes
				 // the creation path again.
				 return;
			 } finally {
				 DBProvider.close(null, isfStmt);
			 }
			 
			//update +1
			query = "update adempiere.ad_sequence set currentnext=currentnext+1 where name='S_Resource'";
			// Advances S_Resource only once the resource row exists, because a failed insert
			// returns before reaching this point.
			try {
				 paramStmt = DBProvider.prepareStatement(query, null);
				 paramStmt.executeUpdate();
			} catch (Exception e) {
				 e.printStackTrace();
			} finally {
				 DBProvider.close(paramRes, paramStmt);
			}
			
			//get m_product_category_id
			query = "select m_product_category_id from adempiere.m_product_category where ad_client_id=?";
			// The category and tax category are read again here because the earlier copies are
			// scoped to the resource-type block, which runs only when a type had to be created.
			long m_product_category_id=0;
			try {
				paramStmt = DBProvider.prepareStatement(query, null);
				paramStmt.setLong(1, DBProvider.getCurrentClientID());
				paramRes = paramStmt.executeQuery();
				while (paramRes.next()) {
					m_product_category_id = paramRes.getInt(1);
				}
								
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBProvider.close(paramRes, paramStmt);
			}
			
			//get c_taxcategory_id
			query = "select c_taxcategory_id from adempiere.c_taxcategory where ad_client_id=?";
			long c_taxcategory_id=0;
			try {
				paramStmt = DBProvider.prepareStatement(query, null);
				paramStmt.setLong(1, DBProvider.getCurrentClientID());
				paramRes = paramStmt.executeQuery();
				while (paramRes.next()) {
					c_taxcategory_id = paramRes.getInt(1);
				}
								
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBProvider.close(paramRes, paramStmt);
			}
			
			//insert to m_product
			query = "insert into adempiere.m_product(m_product_id,ad_client_id,ad_org_id,createdby,updatedby,value,name,c_uom_id,m_product_category_id,c_taxcategory_id,s_resource_id,isstocked,processing,producttype) values ((select currentnext from adempiere.ad_sequence where name='M_Product'),?,?,111,111,?,?,100,?,?,?,'N','N','R')";		 
			// The product id comes from a subquery on the M_Product sequence inside the insert
			// itself, and the sequence is advanced in a separate statement afterwards. The product
			// links back to the resource through s_resource_id.
			isfStmt = null;
			try {
				 isfStmt = DBProvider.prepareStatement(query, null);
				 
				 isfStmt.setLong(1, DBProvider.getCurrentClientID());
				 isfStmt.setLong(2, DBProvider.getCurrentOrgID());
				
				 if (field!=null && field.getName().length()>0) {
					 isfStmt.setString(3, field.getName());
					 isfStmt.setString(4, field.getName());
				 } else {
					 isfStmt.setString(3, s_resource_id + "");
					 isfStmt.setString(4, s_resource_id + "");
				 }
				 isfStmt.setLong(5, m_product_category_id);
				 isfStmt.setLong(6, c_taxcategory_id);
				 isfStmt.setLong(7, s_resource_id);
				
				 isfStmt.executeUpdate();
			 } catch (Exception e) {
				 e.printStackTrace();
			 } finally {
				 DBProvider.close(null, isfStmt);
			 }
			 
			 //update +1
			query = "update adempiere.ad_sequence set currentnext=currentnext+1 where name='M_Product'";
			// Runs even if the product insert failed, since that failure is only printed.
			try {
				 paramStmt = DBProvider.prepareStatement(query, null);
				 paramStmt.executeUpdate();
			} catch (Exception e) {
				 e.printStackTrace();
			} finally {
				 DBProvider.close(paramRes, paramStmt);
			}
			
			// Apart from the resource insert, which returns on failure, every step above catches and
			// prints its own exception, so the id is assigned whether or not the other inserts
			// succeeded. The geometry insert below uses this id.
			field.setId(s_resource_id);
			
			// create real field
			
			log.info("insert field");
			//insert
			query = "insert into public.is_field (geom, s_resource_id) values (ST_GeomFromText(?,4326),?)";
			
			// The new branch inserts the geometry directly, without the update attempt used for
			// existing fields, using the id just assigned.
			PreparedStatement stmt = null;
			try {
				 log.info("field.getPoints() = "+field.getPoints());
				 log.info("field.getId() = "+field.getId());
				 stmt = DBProvider.prepareStatement(query, null);
				 stmt.setString(1, DBProvider.toPolygon(field.getPoints()));
				 stmt.setLong(2, field.getId());
	
				 stmt.executeUpdate();
			 } catch (Exception e) {
				 e.printStackTrace();
			 }    finally {
				 if (stmt!=null) {
					 DBProvider.close(null, stmt);
				 }
			 }
			
			// get area and perimeter
			String paramSQL = "select ST_area(geom::geography)/10000  as area, st_perimeter(geom::geography)/1000 as perimeter from is_field where s_resource_id=?";
			// Same measurement and rounding as for existing fields: hectares and kilometres,
			// rounded to two decimals.
			paramStmt = null;
			paramRes = null;
			double area=0;
			double perimeter=0;
			
			try {
				paramStmt = DBProvider.prepareStatement(paramSQL, null);
				paramStmt.setLong(1, field.getId());
				
				paramRes = paramStmt.executeQuery();
				while (paramRes.next()) {
					area  = paramRes.getDouble(1);
					perimeter = paramRes.getDouble(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBProvider.close(paramRes, paramStmt);
			}
			
			area  = Math.round(area*100)/100.0;
			perimeter = Math.round(perimeter*100)/100.0;
			log.info("area="+area);
			log.info("perimeter="+perimeter);
			
			// save area
		
			long m_attributesetinstance_id = 0;
			
			String isf = "update public.is_field set area=?, perimeter=? where s_resource_id=?";		 
			 isfStmt = null;
			try {
				 isfStmt = DBProvider.prepareStatement(isf, null);
				 isfStmt.setDouble(1, area);
				 isfStmt.setDouble(2, perimeter);
				 isfStmt.setLong(3, field.getId());
	
				 isfStmt.executeUpdate();
			 } catch (Exception e) {
				 e.printStackTrace();
			 } finally {
				 DBProvider.close(null, isfStmt);
			 }
			 
			 // The field object now carries its new id, area and perimeter; its dirty flag is not
			 // changed on this path.
			 field.setArea(area);
			 field.setPerimeter(perimeter);
		}
		
	}
	
	 /**
	  * Update-then-insert for one attribute value: the number goes into valuenumber and its nf
	  * text into value. A new row is inserted only when the update matched no row. Unlike
	  * saveField, exceptions are not caught and pass to the caller.
	  */
	 private static void setProperty(long m_attributesetinstance_id, long m_attribute_id, double value) throws Exception {
		 
		 	String sql = "update m_attributeinstance set valuenumber=?,  \"value\"=?, updated=?, updatedby=? where m_attributesetinstance_id=? and m_attribute_id=?";
			PreparedStatement stmt = DBProvider.prepareStatement(sql, null);
			stmt.setDouble(1, value);
			stmt.setString(2, nf.format(value));
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, DBProvider.getCurrentUserID());
			stmt.setLong(5, m_attributesetinstance_id);
			stmt.setLong(6, m_attribute_id);
			// try to update

			int updated = stmt.executeUpdate();
			DBProvider.close(null, stmt);
			// 0 rows means no instance exists for this set and attribute pair, so one is created
			// with the current client, org and user as owner and editor.
			if (updated == 0) {
				// insert new
				
				String insertSQL = "insert into m_attributeinstance (m_attributesetinstance_id, m_attribute_id, ad_client_id, ad_org_id, createdby, updatedby, \"value\", valuenumber) values (?,?,?,?,?,?,?,?)";
				PreparedStatement insertStmt = DBProvider.prepareStatement(insertSQL, null);
				insertStmt.setLong(1, m_attributesetinstance_id);
				insertStmt.setLong(2, m_attribute_id);
				insertStmt.setLong(3, DBProvider.getCurrentClientID());
				insertStmt.setLong(4, DBProvider.getCurrentOrgID());
				insertStmt.setLong(5, DBProvider.getCurrentUserID());
				insertStmt.setLong(6, DBProvider.getCurrentUserID());
				insertStmt.setString(7, nf.format(value));
				insertStmt.setDouble(8, value);

				insertStmt.executeUpdate();
				DBProvider.close(null, insertStmt);
				
			}
	 }
	 
	 /**
	  * check if 
	  *  m_attributesetinstance_id exists
	  *  m_attributeinstance exists 
	  * 
	  * otherwise create empty one including its attribute
	  * 
	  * @return m_attributesetinstance_id
	  * @throws Exception
	  */
	 private static long getMAttributeSetInstanceID(long s_resource_id, long m_attribute_id) throws Exception {
		 // The instance id is read from the product linked to the resource. The last matching row
		 // wins, and a missing product or a NULL column gives 0.
		 String sql = "select m_attributesetinstance_id from m_product where s_resource_id=?";
		 
		 long m_attributesetinstance_id=0;
		 // The outer loop repeats only while the id is still 0. After the inner loop commits, the
		 // id holds max+1, which is non-zero unless m_attributeinstance was empty. In that case
		 // max is NULL, getLong returns 0 and m_product is read again.
		 while (m_attributesetinstance_id==0) {
			 PreparedStatement stmt = DBProvider.prepareStatement(sql, null);
			 stmt.setLong(1, s_resource_id);
			 ResultSet rs = stmt.executeQuery();
			 while (rs.next()) {
				 m_attributesetinstance_id = rs.getLong(1);
			 }
			 DBProvider.close(rs, stmt);
			 if (m_attributesetinstance_id>0) return m_attributesetinstance_id;
			 // create attribute instance
			 boolean success = false;
			 // Retries until DBProvider.commit reports true. Each attempt draws a new transaction
			 // name from Math.random, and an exception rolls that named transaction back before
			 // the next try.
			 while (!success) {
				 PreparedStatement insertStmt = null;
				 String transaction = null;
				 try {
					 transaction = "ADMP_MAP"+Math.random();
					 // The new id is one more than the largest in m_attributeinstance, so a
					 // largest id of 500 gives 501. It is read under the same transaction name as
					 // the statements that use it.
					 insertStmt = DBProvider.prepareStatement("select max(m_attributesetinstance_id)+1 from m_attributeinstance", transaction);
					 ResultSet res = insertStmt.executeQuery();
					 res.next();
					 m_attributesetinstance_id = res.getLong(1);
					 res.close();
					 
					
					
					// insert new
					
					String insertPropertySQL = "insert into m_attributeinstance (m_attributesetinstance_id, m_attribute_id, ad_client_id, ad_org_id, createdby, updatedby, \"value\", valuenumber) values (?,?,?,?,?,?,?,?)";
					PreparedStatement insertStmtPropertyStmt = DBProvider.prepareStatement(insertPropertySQL, transaction);
					insertStmtPropertyStmt.setLong(1, m_attributesetinstance_id);
					insertStmtPropertyStmt.setLong(2, m_attribute_id);
					insertStmtPropertyStmt.setLong(3, DBProvider.getCurrentClientID());
					insertStmtPropertyStmt.setLong(4, DBProvider.getCurrentOrgID());
					insertStmtPropertyStmt.setLong(5, DBProvider.getCurrentUserID());
					insertStmtPropertyStmt.setLong(6, DBProvider.getCurrentUserID());
					// The placeholder attribute row starts at 0, stored both as the number and as
					// its nf text.
					insertStmtPropertyStmt.setString(7, nf.format(0L));
					insertStmtPropertyStmt.setDouble(8, 0);

					insertStmtPropertyStmt.executeUpdate();
					insertStmtPropertyStmt.close();
				 
					 String updateMProductSQL = "update m_product set m_attributesetinstance_id="+m_attributesetinstance_id+" where s_resource_id="+s_resource_id;
					 
					 // This update runs through a statement prepared under the same
					 // transaction name, so it commits or rolls back together with the attribute
					 // insert.
					 PreparedStatement updateStmt = DBProvider.prepareStatement(updateMProductSQL, transaction);
					 int upd = updateStmt.executeUpdate();
					 updateStmt.close();
					 // An update that matches no product is only reported on stderr; the
					 // transaction still commits with the attribute row alone.
					 if (upd==0) {
						 System.err.println("cannot update row");
					 }
					 success = DBProvider.commit(true, transaction);
					 log.info("transaction success="+success);
				 } catch (Exception e) {
					 e.printStackTrace();
					 DBProvider.rollback(true, transaction);
				 } finally {
					 DBProvider.close(null, insertStmt);
				 }
			 }
		 }
		 return -1;
	 }
	 
	
}
