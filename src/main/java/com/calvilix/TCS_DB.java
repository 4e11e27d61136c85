/*
 * Wraps one SQLite connection, held in mDB, for a store of customers and their skin and hair
 * measurement results. open must succeed before the other methods do any work; most of them return
 * null or -1 while mDB is null, and close resets mDB so open can attach again. Each result table
 * has insert, update, search-by-customer, search-by-id and delete methods, and every result insert
 * or update stamps measure_date with the current time as yyyyMMddHHmmss and writes that string
 * back into the passed object. Several methods keep files on external storage in step with rows:
 * images are removed, and thickness, pore and count results also have a binary point file named
 * after the row id. Deleting a customer walks the six result tables and deletes each matching
 * result.
 */
package com.calvilix;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;

public class TCS_DB {
	/**
	 * Instance constant holding 2; the file version itself is read and written through getDBVer
	 * and setDBVer.
	 */
	public final int DB_VER = 2;
	/**
	 * Null until open succeeds and again after close; the null checks in the query and write
	 * methods rely on this.
	 */
	private SQLiteDatabase mDB = null;

	/**
	 * 将 yyyyMMddHHmmss 格式的时间转换为 yyyy-MM-dd HH:mm:ss 格式
	 */
	public static String formDate(String strDate) {
		// Slices fixed positions: chars 0-4, 4-6, 6-8, 8-10, 10-12 and 12-14, so a 14-character
		// stamp becomes 19 characters with '-', ' ' and ':' inserted. Input shorter than 14
		// characters throws StringIndexOutOfBoundsException, characters past 14 are dropped, and
		// null throws NullPointerException.
		String strRet = String.format("%s-%s-%s %s:%s:%s",
				strDate.substring(0, 4), strDate.substring(4, 6),
				strDate.substring(6, 8), strDate.substring(8, 10),
				strDate.substring(10, 12), strDate.substring(12, 14));
		return strRet;
	}

	/**
	 * 获取数据库版本号
	 * 
	 * @return
	 */
	public int getDBVer() {
		// Reads SQLite's user_version header field; throws NullPointerException if open has not
		// been called.
		return mDB.getVersion();
	}

	/**
	 * 设置数据库版本号
	 * 
	 * @param ver
	 */
	public void setDBVer(int ver) {
		// Writes SQLite's user_version; like getDBVer it needs an open connection.
		mDB.setVersion(ver);
	}

	/**
	 * 打开数据库文件
	 * 
	 * @param strDBFile
	 *            数据库文件全路径
	 * @return
	 */
	public boolean open(String strDBFile) {
		boolean opened = false;
		if (strDBFile != null) {
			// An already open connection is kept and the new path is ignored, so switching files
			// needs close first.
			if (mDB == null || !mDB.isOpen()) {
				// Opens an existing file read-write without creating it; SQLiteDatabase reports a
				// failed open by throwing, so the exception reaches the caller instead of a false
				// return.
				mDB = SQLiteDatabase.openDatabase(strDBFile, null,
						SQLiteDatabase.OPEN_READWRITE);
			}
			// The only false return in practice is a null path.
			if (mDB != null)
				opened = true;
		}
		return opened;
	}

	/**
	 * 关闭数据库文件
	 */
	public void close() {
		if (mDB != null)
			mDB.close();
		// Cleared even when mDB was already null, so later calls see the closed state through the
		// null checks.
		mDB = null;
	}

	/**
	 * 插入一个顾客信息
	 * 
	 * @param customer
	 *            插入数据库的顾客信息
	 * @return 新插入行的ID，失败返回-1
	 */
	public long insertCustomer(CustomerInfo customer) {
		// -1 matches what SQLiteDatabase.insert returns on failure, so callers test one value for
		// both kinds of failure.
		long rowId = -1;

		if (mDB != null) {
			ContentValues args = new ContentValues();
			// name, birthday, phone and sex are required: if any is null the method returns -1
			// before touching the table, while address, email and comments are optional.
			if (customer.mName != null)
				args.put("name", customer.mName);
			else
				return rowId;
			if (customer.mBirthday != null)
				args.put("birthday", customer.mBirthday);
			else
				return rowId;
			if (customer.mPhone != null)
				args.put("phone", customer.mPhone);
			else
				return rowId;
			if (customer.mSex != null)
				args.put("sex", customer.mSex);
			else
				return rowId;

			// One timestamp serves both create_date and last_visited, so a new customer's two
			// columns are equal; formDate turns this form into a display string.
			long time = System.currentTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

			args.put("create_date", sdf.format(date));

			args.put("last_visited", sdf.format(date));
			
			if (customer.mAddress != null)
				args.put("address", customer.mAddress);
			if (customer.mEmail != null)
				args.put("email", customer.mEmail);
			if (customer.mComments != null)
				args.put("comments", customer.mComments);

			// The returned row id is the customer id that result rows store in cust_id or user_id.
			rowId = mDB.insert("customer", null, args);
		}
		return rowId;
	}

	/**
	 * 根据顾客姓名查询顾客信息
	 * 
	 * @param strName
	 *            顾客姓名
	 * @return 返回结果集
	 */
	public Cursor searchCustomerByName(String strName) {
		Cursor cursor = null;
		if (mDB != null && strName != null) {
			// Substring match: the value is wrapped in % on both sides and bound as an argument,
			// so the input cannot change the SQL, though % or _ inside it still act as LIKE
			// wildcards. An empty string matches every row whose name is not null, and SQLite's
			// LIKE ignores ASCII case by default.
			String select = "name like ?";
			cursor = mDB.query("customer", null, select,
					new String[] { "%" + strName + "%" }, null, null, null);
		}
		// Null when the database is closed or the argument is null; otherwise the caller owns the
		// cursor and must close it.
		return cursor;
	}

	/**
	 * 根据顾客电话查询顾客信息
	 * 
	 * @param strPhone
	 *            顾客电话
	 * @return 返回结果集
	 */
	public Cursor searchCustomerByPhone(String strPhone) {
		Cursor cursor = null;
		if (mDB != null && strPhone != null) {
			// Same substring rule as the name search, applied to phone; a search for a partial
			// number returns every customer whose phone contains it.
			String select = "phone like ?";
			cursor = mDB.query("customer", null, select,
					new String[] { "%" + strPhone + "%" }, null, null, null);
		}
		return cursor;
	}

	/**
	 * 根据顾客邮件地址查询顾客信息
	 * 
	 * @param strMail
	 *            邮件地址
	 * @return 返回结果集
	 */
	public Cursor searchCustomerByMail(String strMail) {
		Cursor cursor = null;
		if (mDB != null && strMail != null) {
			// Same substring rule, applied to the email column.
			String select = "email like ?";
			cursor = mDB.query("customer", null, select,
					new String[] { "%" + strMail + "%" }, null, null, null);
		}
		return cursor;
	}

	/**
	 * 根据顾客ID号查询顾客信息
	 * 
	 * @param id
	 * @return
	 */
	public Cursor searchCustomerById(long id) {
		Cursor cursor = null;
		// A negative id returns null instead of running a query that matches nothing.
		if (mDB != null && id >= 0) {
			// The customer table keys rows by _id, while the hair and scalp result tables use id.
			String select = "_id==" + String.valueOf(id);
			cursor = mDB.query("customer", null, select, null,
					null, null, null);
		}
		return cursor;
	}

	/**
	 * 获取数据库中所有的顾客的信息
	 * 
	 * @return 结果集
	 */
	public Cursor getAllCustomers() {
		Cursor cursor = null;
		if (mDB != null) {
			// Returns every row and column in the table's natural order; the caller closes the
			// cursor.
			cursor = mDB.query("customer", null, null, null, null,
					null, null);
		}
		return cursor;
	}

	/**
	 * 更新一个顾客信息
	 * 
	 * @param customer
	 *            顾客信息
	 * @return 数据库受影响的行数
	 */
	public int updateCustomer(CustomerInfo customer) {
		// -1 covers a closed database, a negative mId and a customer with every field null; a
		// valid id with no matching row yields 0 from update.
		int affectedRows = -1;
		if (mDB != null && customer.mId >= 0) {
			ContentValues args = new ContentValues();
			// Null fields are left out, so they keep their stored values instead of being cleared;
			// create_date is never changed here.
			if (customer.mName != null)
				args.put("name", customer.mName);
			if (customer.mSex != null)
				args.put("sex", customer.mSex);
			if (customer.mAddress != null)
				args.put("address", customer.mAddress);
			if (customer.mPhone != null)
				args.put("phone", customer.mPhone);
			if (customer.mEmail != null)
				args.put("email", customer.mEmail);
			if (customer.mBirthday != null)
				args.put("birthday", customer.mBirthday);
			if (customer.mComments != null)
				args.put("comments", customer.mComments);
			// last_visited is written only when the caller supplies it, unlike the insert, which
			// stamps it automatically.
			if (customer.mLastVisitedTime != null)
				args.put("last_visited", customer.mLastVisitedTime);

			// Skipping the update when args is empty matters because SQLiteDatabase.update rejects
			// empty ContentValues.
			if (args.size() > 0) {
				String selection = "_id==" + String.valueOf(customer.mId);
				affectedRows = mDB.update("customer", args,
						selection, null);
			}
		}
		return affectedRows;
	}

	/**
	 * 根据用户ID号删除用户，并删除该用户的所有测量结果
	 * 
	 * @param id
	 *            用户ID号
	 * @return
	 */
	public int deleteCustomer(long id) {
		int affectedRows = -1;
		if (mDB != null && id >= 0) {
			String selection = "_id==" + String.valueOf(id);
			// The customer row goes first; the result rows are still found afterwards because they
			// are looked up by the stored customer id, not by joining to this table.
			affectedRows = mDB.delete("customer", selection,
					null);

			// The results of that customer are deleted in six passes, then CustomerInfo.SEL_CUSTOMER_ID
			// is reset to -1.
			Cursor cur = searchSkinResultByCustId(id);

			// moveToFirst returns false on an empty cursor, so the do-while body runs only when at
			// least one result exists.
			if (cur != null && cur.moveToFirst()) {
				SkinResultData data;
				do {
					// The row is wrapped only to read its id, which the delete method needs to
					// remove both the row and its image files.
					data = new SkinResultData(cur);
					deleteSkinResult(data.mId);
				} while (cur.moveToNext());
			}
			// Each cursor is closed before the variable is reused for the next table.
			if (cur != null) cur.close();

			// Hair and scalp results key the customer by user_id; the search methods hide that
			// difference.
			cur = searchScalpTypeResultByCustId(id);

			if (cur != null && cur.moveToFirst()) {
				do {
					ScalpTypeData data = new ScalpTypeData(cur);
					deleteScalpTypeResult(data.mId);
				} while (cur.moveToNext());
			}
			if (cur != null) cur.close();

			cur = searchThicknessResultByCustId(id);

			if (cur != null && cur.moveToFirst()) {
				do {
					ThicknessData data = new ThicknessData(cur);
					deleteThicknessResult(data.mId);
				} while (cur.moveToNext());
			}
			if (cur != null) cur.close();

			cur = searchHairPoreResultByCustId(id);

			if (cur != null && cur.moveToFirst()) {
				do {
					HairPoreData data = new HairPoreData(cur);
					deleteHairPoreResult(data.mId);
				} while (cur.moveToNext());
			}
			if (cur != null) cur.close();

			cur = searchHairCountResultByCustId(id);

			if (cur != null && cur.moveToFirst()) {
				do {
					HairCountData data = new HairCountData(cur);
					deleteHairCountResult(data.mId);
				} while (cur.moveToNext());
			}
			if (cur != null) cur.close();

			cur = searchHairAreaResultByCustId(id);

			if (cur != null && cur.moveToFirst()) {
				do {
					HairAreaData data = new HairAreaData(cur);
					deleteHairAreaResult(data.mId);
				} while (cur.moveToNext());
			}
			if (cur != null) cur.close();

			// Clears the shared selected-customer marker whenever any delete ran, even if no
			// customer row matched the id.
			CustomerInfo.SEL_CUSTOMER_ID = -1;
		}
		// Counts only customer rows; result rows removed in the passes above are not added.
		return affectedRows;
	}

	/**
	 * 添加一个皮肤测量结果数据到数据库中
	 * 
	 * @param result
	 *            皮肤测量结果（8项）及用户ID
	 * @return 新插入行的ID，失败返回-1
	 */
	public long insertSkinResult(SkinResultData result) {
		// A negative mCustID returns -1 without inserting.
		long rowId = -1;
		if (mDB != null) {
			ContentValues args = new ContentValues();
			if (result.mCustID >= 0)
				args.put("cust_id", result.mCustID);
			else
				return rowId;

			long time = System.currentTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			// The stamp is stored in the caller's object too, so it matches the measure_date
			// column exactly.
			result.mMeasureDate = sdf.format(date);

			args.put("measure_date", result.mMeasureDate);

			// All eight scores are written as they are, without range checks.
			args.put("texture", result.mTexture);
			args.put("pigmentation", result.mPigmentation);
			args.put("pore", result.mPore);
			args.put("wrinkle", result.mWrinkle);
			args.put("keratin", result.mKeratin);
			args.put("color", result.mColor);
			args.put("sebum", result.mSebum);
			args.put("moisture", result.mMoist);

			// The table name differs from the method name: skin results live in result_data, keyed
			// by cust_id and _id.
			rowId = mDB.insert("result_data", null, args);
		}
		return rowId;
	}

	/**
	 * 根据顾客ID号查询用户皮肤测量结果
	 * 
	 * @param cst_id
	 *            顾客ID号
	 * @return 结果集
	 */
	public Cursor searchSkinResultByCustId(long cst_id) {
		Cursor cursor = null;
		if (mDB != null && cst_id >= 0) {
			// Unlike the hair tables, skin results link to the customer through cust_id.
			String select = "cust_id==" + String.valueOf(cst_id);
			cursor = mDB.query("result_data", null, select, null,
					null, null, null);
		}
		return cursor;
	}

	/**
	 * 根据测量记录ID号查询皮肤测量结果
	 * 
	 * @param id
	 * @return
	 */
	public Cursor searchSkinResultById(long id) {
		Cursor cursor = null;
		if (mDB != null && id >= 0) {
			String select = "_id==" + String.valueOf(id);
			cursor = mDB.query("result_data", null, select, null,
					null, null, null);
		}
		return cursor;
	}

	/**
	 * 获取所有的皮肤测量结果
	 * 
	 * @return 结果集
	 */
	public Cursor getAllSkinResult() {
		Cursor cursor = null;
		if (mDB != null) {
			cursor = mDB.query("result_data", null, null, null,
					null, null, null);
		}
		return cursor;
	}

	/**
	 * 删除一个用户的皮肤测量结果
	 * 
	 * @param id
	 *            测量记录id
	 * @return
	 */
	public int deleteSkinResult(long id) {
		int affectedRows = -1;
		if (mDB != null && id >= 0) {
			// Skin images sit under the app path in skin_image, separate from hair_image used by
			// the hair result deletes.
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + Main_Activity.APP_PATH + "/skin_image/";
			String strImageFile;
			// For each non-null measure name three files are removed; for id 7 and a name n these
			// are 7_n.jpg, 7_n_res.bmp and 7_n_res.jpg. File.delete returns false for missing
			// files, so absent images do not stop the loop.
			for (int i = 0; i < MeasureInfo.name.length; i++) {
				if (MeasureInfo.name[i] == null)
					continue;
				strImageFile = String.format("%s%d_%s.jpg", path, id,
						MeasureInfo.name[i]);
				(new File(strImageFile)).delete();
				strImageFile = String.format("%s%d_%s_res.bmp", path, id,
						MeasureInfo.name[i]);
				(new File(strImageFile)).delete();
				strImageFile = String.format("%s%d_%s_res.jpg", path, id,
						MeasureInfo.name[i]);
				(new File(strImageFile)).delete();
			}
			// Files are removed before the row, so they are gone even when no row matches the id.
			String selection = "_id==" + String.valueOf(id);
			affectedRows = mDB.delete("result_data", selection,
					null);

		}
		return affectedRows;
	}

	/**
	 * 更新一个皮肤测量结果到数据库中
	 * 
	 * @param result
	 *            更新的皮肤测量结果
	 * @return 数据库受影响的行数
	 */
	public int updateSkinResult(SkinResultData result) {
		// cust_id is not in args, so an update cannot move a result to another customer.
		int affectedRow = -1;
		if (mDB != null && result.mId >= 0) {
			ContentValues args = new ContentValues();
			args.put("texture", result.mTexture);
			args.put("pigmentation", result.mPigmentation);
			args.put("sebum", result.mSebum);
			args.put("color", result.mColor);
			args.put("keratin", result.mKeratin);
			args.put("pore", result.mPore);
			args.put("wrinkle", result.mWrinkle);
			args.put("moisture", result.mMoist);

			// measure_date is refreshed on every update, so it records the last change and not the
			// first measurement.
			long time = System.currentTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			result.mMeasureDate = sdf.format(date);
			args.put("measure_date", result.mMeasureDate);

			String selection = "_id==" + String.valueOf(result.mId);
			affectedRow = mDB.update("result_data", args,
					selection, null);
		}
		return affectedRow;
	}

	/**
	 * Has no null check, so it requires an open database; it empties customers as well as all six
	 * result tables but leaves image and point files on disk.
	 */
	public void deleteAllResult() {
		mDB.delete("customer", null, null);
		mDB.delete("result_data", null, null);
		mDB.delete("scalp_type_result", null, null);
		mDB.delete("thickness_result", null, null);
		mDB.delete("hair_pore_result", null, null);
		mDB.delete("hair_count_result", null, null);
		mDB.delete("hair_area_result", null, null);
	}

	public long insertScalpTypeResult(ScalpTypeData result) {
		long rowId = -1;
		// A negative mUserId returns -1 before any row is removed.
		if (mDB != null && result.mUserId >= 0) {
			// 每个顾客最多保留4条记录，超出时删除最早的一条
			Cursor cur = searchScalpTypeResultByCustId(result.mUserId);
			if (cur != null) {
				// At four or more rows only one row is removed: four stored results become four
				// after the insert, while six would stay at six.
				if (cur.getCount() >= 4) {
					// The query has no ORDER BY, so the removed row is whichever SQLite returns
					// first.
					cur.moveToFirst();
		            // Reads the id column as int, so ids beyond int range would be truncated
		            // before the delete.
		            int id = cur.getInt(cur.getColumnIndex("id"));	                
		            // Goes through the delete method so the row's image file is removed along with
		            // it.
		            deleteScalpTypeResult(id);						
				}
				cur.close();
				
			}
			ContentValues args = new ContentValues();
			args.put("user_id", result.mUserId);

			long time = System.currentTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			result.mDate = sdf.format(date);
			args.put("measure_date", result.mDate);

			// The scalp type is written without a range check, unlike the update, which skips
			// negative values.
			args.put("type", result.mScalpType);

			rowId = mDB.insert("scalp_type_result", null, args);
		}
		return rowId;
	}
	
	/**
	 * 将头发数据（p1、p2、center 的坐标）以大端 int 写入文件
	 */
	public boolean saveHairData(String filename, Iterator<HairData> it) {
		// Each HairData becomes 24 bytes: p1.x, p1.y, p2.x, p2.y, center.x and center.y, each a
		// 4-byte big-endian int, which is ByteBuffer's default order. For example, 10 entries make
		// a 240-byte file.
		// Any existing file is overwritten. An empty iterator still produces an empty file and
		// returns true. The file is closed on a write error too.
		try (FileOutputStream datFile = new FileOutputStream(filename)) {
			while (it.hasNext()){
				HairData hairData = it.next();
				// ByteBuffer.allocate starts in big-endian order, so 256 is written as 00 00 01
				// 00.
				byte [] bytes = ByteBuffer.allocate(4).putInt(hairData.p1.x).array();
				datFile.write(bytes);
				bytes = ByteBuffer.allocate(4).putInt(hairData.p1.y).array();
				datFile.write(bytes);
				
				bytes = ByteBuffer.allocate(4).putInt(hairData.p2.x).array();
				datFile.write(bytes);
				bytes = ByteBuffer.allocate(4).putInt(hairData.p2.y).array();
				datFile.write(bytes);
				
				bytes = ByteBuffer.allocate(4).putInt(hairData.center.x).array();
				datFile.write(bytes);
				bytes = ByteBuffer.allocate(4).putInt(hairData.center.y).array();
				datFile.write(bytes);
			}
			// Reached only after every entry has been written.
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On an exception the part written so far stays in the file, and the caller gets false.
		return false;
	}

	public long insertThicknessResult(ThicknessData result, Iterator<HairData> it) {
		long rowId = -1;
		if (mDB != null && result.mUserId >= 0) {
			// Same four-row cap as the scalp insert: one row, with its image and point file, is
			// removed through deleteThicknessResult.
			Cursor cur = searchThicknessResultByCustId(result.mUserId);
			if (cur != null) {
				if (cur.getCount() >= 4) {
					cur.moveToFirst();
					int id = cur.getInt(cur.getColumnIndex("id"));	                
		            deleteThicknessResult(id);						
				}
				cur.close();
				
			}
			ContentValues args = new ContentValues();
			args.put("user_id", result.mUserId);

			long time = System.currentTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			result.mDate = sdf.format(date);
			args.put("measure_date", result.mDate);

			// The row is inserted before the file is written because the file name is built from
			// the new row id.
			rowId = mDB.insert("thickness_result", null, args);
			
			// Thickness, pore and count point files share one hair_data directory and are told
			// apart by the t_, p_ and c_ prefixes.
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/FF/hair_data/";
			
			String hairDataFilename;
			// For row 12 this is t_12.dat in that directory; the delete method builds the same
			// name from the id.
			hairDataFilename = String.format("%st_%d.dat", path, rowId);
			// The returned row id does not depend on whether the file write succeeded.
			saveHairData(hairDataFilename, it);
		}
		return rowId;
	}

	public long insertHairPoreResult(HairPoreData result, Iterator<HairData> it) {
		long rowId = -1;
		if (mDB != null && result.mUserId >= 0) {
			// The oldest-row cap and the rest of this method follow the thickness insert, with the
			// p_ file prefix.
			Cursor cur = searchHairPoreResultByCustId(result.mUserId);
			if (cur != null) {
				if (cur.getCount() >= 4) {
					cur.moveToFirst();
		            int id = cur.getInt(cur.getColumnIndex("id"));	                
		            deleteHairPoreResult(id);						
				}
				cur.close();
				
			}
			ContentValues args = new ContentValues();
			args.put("user_id", result.mUserId);

			long time = System.currentTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			result.mDate = sdf.format(date);
			args.put("measure_date", result.mDate);

			rowId = mDB.insert("hair_pore_result", null, args);
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/FF/hair_data/";
			
			String hairDataFilename;
			// For row 12 this yields p_12.dat.
			hairDataFilename = String.format("%sp_%d.dat", path, rowId);
			saveHairData(hairDataFilename, it);
		}
		return rowId;
	}

	public long insertHairCountResult(HairCountData result, Iterator<HairData> it) {
		long rowId = -1;
		if (mDB != null && result.mUserId >= 0) {
			// Same cap and flow as the other point-file inserts, using the c_ prefix.
			Cursor cur = searchHairCountResultByCustId(result.mUserId);
			if (cur != null) {
				if (cur.getCount() >= 4) {
					cur.moveToFirst();
					int id = cur.getInt(cur.getColumnIndex("id"));	                
		            deleteHairCountResult(id);						
				}
				cur.close();
				
			}
			ContentValues args = new ContentValues();
			args.put("user_id", result.mUserId);

			long time = System.currentTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			result.mDate = sdf.format(date);
			args.put("measure_date", result.mDate);

			rowId = mDB.insert("hair_count_result", null, args);
			
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/FF/hair_data/";
			
			String hairDataFilename;
			// For row 12 this yields c_12.dat.
			hairDataFilename = String.format("%sc_%d.dat", path, rowId);
			saveHairData(hairDataFilename, it);
		}
		return rowId;
	}

	/**
	 * Area results have no point file; only the row and, on delete, an image are kept.
	 */
	public long insertHairAreaResult(HairAreaData result) {
		long rowId = -1;
		if (mDB != null && result.mUserId >= 0) {
			Cursor cur = searchHairAreaResultByCustId(result.mUserId);
			if (cur != null) {
				if (cur.getCount() >= 4) {
					cur.moveToFirst();
		            int id = cur.getInt(cur.getColumnIndex("id"));	                
		            deleteHairAreaResult(id);						
				}
				cur.close();
				
			}
			ContentValues args = new ContentValues();
			args.put("user_id", result.mUserId);
			// A negative area leaves the column out, so the table's default value applies.
			if (result.mArea >= 0)
				args.put("area", result.mArea);

			long time = System.currentTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			result.mDate = sdf.format(date);
			args.put("measure_date", result.mDate);

			rowId = mDB.insert("hair_area_result", null, args);
		}
		return rowId;
	}

	public int updateScalpTypeResult(ScalpTypeData result) {
		int affectedRow = -1;
		if (mDB != null && result.mId >= 0) {
			ContentValues args = new ContentValues();
			// A negative type leaves the stored type unchanged; measure_date is always added, so
			// args is never empty.
			if (result.mScalpType >= 0)
				args.put("type", result.mScalpType);

			long time = System.currentTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			result.mDate = sdf.format(date);
			args.put("measure_date", result.mDate);

			// Hair and scalp result tables are keyed by id, not _id.
			String selection = "id==" + String.valueOf(result.mId);
			affectedRow = mDB.update("scalp_type_result", args,
					selection, null);
		}
		return affectedRow;
	}

	public int updateThicknessResult(ThicknessData result, Iterator<HairData> it) {
		int affectedRow = -1;
		if (mDB != null && result.mId >= 0) {
			ContentValues args = new ContentValues();

			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/FF/hair_data/";
			
			String hairDataFilename;
			// The file is keyed by mId and overwritten before the row update, so it is rewritten
			// even when no row matches and the method returns 0.
			hairDataFilename = String.format("%st_%d.dat", path, result.mId);
			saveHairData(hairDataFilename, it);
			
			long time = System.currentTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			result.mDate = sdf.format(date);
			args.put("measure_date", result.mDate);

			String selection = "id==" + String.valueOf(result.mId);
			affectedRow = mDB.update("thickness_result", args,
					selection, null);
		}
		return affectedRow;
	}

	public int updateHairPoreResult(HairPoreData result, Iterator<HairData> it) {
		int affectedRow = -1;
		if (mDB != null && result.mId >= 0) {
			ContentValues args = new ContentValues();
			
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/FF/hair_data/";
			
			String hairDataFilename;
			// Same order as the thickness update: the p_ file for mId is replaced, then only
			// measure_date changes in the row.
			hairDataFilename = String.format("%sp_%d.dat", path, result.mId);
			saveHairData(hairDataFilename, it);
			
			long time = System.currentTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			result.mDate = sdf.format(date);
			args.put("measure_date", result.mDate);

			String selection = "id==" + String.valueOf(result.mId);
			affectedRow = mDB.update("hair_pore_result", args,
					selection, null);
		}
		return affectedRow;
	}

	public int updateHairCountResult(HairCountData result, Iterator<HairData> it) {
		int affectedRow = -1;
		if (mDB != null && result.mId >= 0) {
			ContentValues args = new ContentValues();
			
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/FF/hair_data/";
			
			String hairDataFilename;
			// Same order as the other point-file updates, using the c_ file for mId.
			hairDataFilename = String.format("%sc_%d.dat", path, result.mId);
			saveHairData(hairDataFilename, it);

			long time = System.currentTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			result.mDate = sdf.format(date);
			args.put("measure_date", result.mDate);

			String selection = "id==" + String.valueOf(result.mId);
			affectedRow = mDB.update("hair_count_result", args,
					selection, null);
		}
		return affectedRow;
	}

	public int updateHairAreaResult(HairAreaData result) {
		int affectedRow = -1;
		if (mDB != null && result.mId >= 0) {
			ContentValues args = new ContentValues();
			// A negative area keeps the stored value; only measure_date is sure to change.
			if (result.mArea >= 0)
				args.put("area", result.mArea);

			long time = System.currentTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			result.mDate = sdf.format(date);
			args.put("measure_date", result.mDate);

			String selection = "id==" + String.valueOf(result.mId);
			affectedRow = mDB.update("hair_area_result", args,
					selection, null);
		}
		return affectedRow;
	}

	public Cursor searchScalpTypeResultByCustId(long cst_id) {
		Cursor cursor = null;
		// A negative customer id returns null, not an empty cursor, which callers check for.
		if (mDB != null && cst_id >= 0) {
			// Returns every result of the customer; insertScalpTypeResult counts this cursor to
			// enforce its four-row cap.
			String select = "user_id==" + String.valueOf(cst_id);
			cursor = mDB.query("scalp_type_result", null, select,
					null, null, null, null);
		}
		return cursor;
	}

	public Cursor searchThicknessResultByCustId(long cst_id) {
		Cursor cursor = null;
		if (mDB != null && cst_id >= 0) {
			// Used both by the thickness insert's cap and by deleteCustomer.
			String select = "user_id==" + String.valueOf(cst_id);
			cursor = mDB.query("thickness_result", null, select,
					null, null, null, null);
		}
		return cursor;
	}

	public Cursor searchHairPoreResultByCustId(long cst_id) {
		Cursor cursor = null;
		if (mDB != null && cst_id >= 0) {
			// Used both by the hair pore insert's cap and by deleteCustomer.
			String select = "user_id==" + String.valueOf(cst_id);
			cursor = mDB.query("hair_pore_result", null, select,
					null, null, null, null);
		}
		return cursor;
	}

	public Cursor searchHairCountResultByCustId(long cst_id) {
		Cursor cursor = null;
		if (mDB != null && cst_id >= 0) {
			// Used both by the hair count insert's cap and by deleteCustomer.
			String select = "user_id==" + String.valueOf(cst_id);
			cursor = mDB.query("hair_count_result", null, select,
					null, null, null, null);
		}
		return cursor;
	}

	public Cursor searchHairAreaResultByCustId(long cst_id) {
		Cursor cursor = null;
		if (mDB != null && cst_id >= 0) {
			// Used both by the hair area insert's cap and by deleteCustomer.
			String select = "user_id==" + String.valueOf(cst_id);
			cursor = mDB.query("hair_area_result", null, select,
					null, null, null, null);
		}
		return cursor;
	}

	public Cursor searchScalpTypeResultById(long id) {
		Cursor cursor = null;
		if (mDB != null && id >= 0) {
			// Returns at most one row, since id is the row key; null for a negative id.
			String select = "id==" + String.valueOf(id);
			cursor = mDB.query("scalp_type_result", null, select,
					null, null, null, null);
		}
		return cursor;
	}

	public Cursor searchThicknessResultById(long id) {
		Cursor cursor = null;
		if (mDB != null && id >= 0) {
			// Returns at most one row; the caller closes the cursor.
			String select = "id==" + String.valueOf(id);
			cursor = mDB.query("thickness_result", null, select,
					null, null, null, null);
		}
		return cursor;
	}

	public Cursor searchHairPoreResultById(long id) {
		Cursor cursor = null;
		if (mDB != null && id >= 0) {
			// Returns at most one row; the caller closes the cursor.
			String select = "id==" + String.valueOf(id);
			cursor = mDB.query("hair_pore_result", null, select,
					null, null, null, null);
		}
		return cursor;
	}

	public Cursor searchHairCountResultById(long id) {
		Cursor cursor = null;
		if (mDB != null && id >= 0) {
			// Returns at most one row; the caller closes the cursor.
			String select = "id==" + String.valueOf(id);
			cursor = mDB.query("hair_count_result", null, select,
					null, null, null, null);
		}
		return cursor;
	}

	public Cursor searchHairAreaResultById(long id) {
		Cursor cursor = null;
		if (mDB != null && id >= 0) {
			// Returns at most one row; the caller closes the cursor.
			String select = "id==" + String.valueOf(id);
			cursor = mDB.query("hair_area_result", null, select,
					null, null, null, null);
		}
		return cursor;
	}

	public int deleteScalpTypeResult(long id) {
		int affectedRows = -1;
		if (mDB != null && id >= 0) {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + Main_Activity.APP_PATH + "/hair_image/";
			// For id 3 this is 3_scalp_type.jpg; scalp type results have no point file.
			String strImageFile = String.format("%s%d_scalp_type.jpg", path, id);
			(new File(strImageFile)).delete();
			// The image is removed before the row, so it goes even when no row matches the id.
			String selection = "id==" + String.valueOf(id);
			affectedRows = mDB.delete("scalp_type_result", selection,
					null);
		}
		return affectedRows;
	}

	public int deleteThicknessResult(long id) {
		int affectedRows = -1;
		if (mDB != null && id >= 0) {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + Main_Activity.APP_PATH + "/hair_image/";
			String strImageFile = String.format("%s%d_thickness.jpg", path, id);
			(new File(strImageFile)).delete();
			// For id 5 this is hair_data/t_5.dat, the file insertThicknessResult writes.
			String strHairDataFile = String.format("%s%s/hair_data/t_%d.dat", Environment.getExternalStorageDirectory().getAbsolutePath(), Main_Activity.APP_PATH, id);
			(new File(strHairDataFile)).delete();
			String selection = "id==" + String.valueOf(id);
			affectedRows = mDB.delete("thickness_result", selection,
					null);
		}
		return affectedRows;
	}

	public int deleteHairPoreResult(long id) {
		int affectedRows = -1;
		if (mDB != null && id >= 0) {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + Main_Activity.APP_PATH + "/hair_image/";
			// For id 3 the image is 3_pore.jpg and the point file is p_3.dat.
			String strImageFile = String.format("%s%d_pore.jpg", path, id);
			(new File(strImageFile)).delete();
			String strHairDataFile = String.format("%s%s/hair_data/p_%d.dat", Environment.getExternalStorageDirectory().getAbsolutePath(), Main_Activity.APP_PATH, id);
			(new File(strHairDataFile)).delete();
			String selection = "id==" + String.valueOf(id);
			affectedRows = mDB.delete("hair_pore_result", selection,
					null);
		}
		return affectedRows;
	}

	public int deleteHairCountResult(long id) {
		int affectedRows = -1;
		if (mDB != null && id >= 0) {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + Main_Activity.APP_PATH + "/hair_image/";
			// For id 3 the image is 3_count.jpg and the point file is c_3.dat.
			String strImageFile = String.format("%s%d_count.jpg", path, id);
			(new File(strImageFile)).delete();
			String strHairDataFile = String.format("%s%s/hair_data/c_%d.dat", Environment.getExternalStorageDirectory().getAbsolutePath(), Main_Activity.APP_PATH, id);
			(new File(strHairDataFile)).delete();
			String selection = "id==" + String.valueOf(id);
			affectedRows = mDB.delete("hair_count_result", selection,
					null);
		}
		return affectedRows;
	}

	public int deleteHairAreaResult(long id) {
		int affectedRows = -1;
		if (mDB != null && id >= 0) {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + Main_Activity.APP_PATH + "/hair_image/";
			// For id 3 this is 3_area.jpg; area results have no point file to remove.
			String strImageFile = String.format("%s%d_area.jpg", path, id);
			(new File(strImageFile)).delete();
			// Returns the number of rows deleted, 0 when the id is absent and -1 when the database
			// is closed or the id is negative.
			String selection = "id==" + String.valueOf(id);
			affectedRows = mDB.delete("hair_area_result", selection,
					null);
		}
		return affectedRows;
	}

}
