package com.dranovio.attendee.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.JoinColumns;
import com.dranovio.persistence.annotation.JoinTable;
import com.dranovio.persistence.annotation.OneToOne;
import com.dranovio.persistence.annotation.Table;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every stored model. The table comes from @Table; the columns are "_id" (the id field)
 * plus each @Column field of the class and its superclasses. Booleans are stored as 0/1 and dates
 * as epoch milliseconds. Writes are queued in the context: setRecordDirty(true) queues an update
 * and setDeleted(true) a delete, and the context's save() writes them.
 */
public abstract class HelperSQLObject {

	/** Column name to field, per class, in declaration order (subclass first). */
	private static final Map<Class<?>, Map<String, Field>> columnMap = new HashMap<Class<?>, Map<String, Field>>();

	protected ManagedObjectContext context;

	/** Row id ("_id"); 0 until the context inserts the object. */
	public long id;

	public boolean isRecordDirty;

	public HelperSQLObject(ManagedObjectContext context) {
		this.context = context;
	}

	public long getID() {
		return id;
	}

	public void setID(long newID) {
		id = newID;
	}

	public boolean isRecordDirty() {
		return isRecordDirty;
	}

	/**
	 * true queues the object for an update at the next save().
	 */
	public void setRecordDirty(boolean dirty) {
		isRecordDirty = dirty;
		if (dirty) {
			context.addUpdatedObject(this);
		}
	}

	/**
	 * true removes the object from the context's lists and deletes its row at the next save().
	 */
	public void setDeleted(boolean deleted) {
		if (deleted) {
			context.addDeletedObject(this);
		}
	}

	public String getTableName() {
		return getTableName(getClass());
	}

	public static String getTableName(Class<?> type) {
		return type.getAnnotation(Table.class).name();
	}

	public static String[] getColumnNames(Class<?> type) {
		Map<String, Field> columns = getColumns(type);
		String[] names = new String[columns.size() + 1];
		names[0] = "_id";
		int i = 1;
		for (String name : columns.keySet()) {
			names[i++] = name;
		}
		return names;
	}

	/**
	 * A relationship field is filled from a link table, not stored in a column.
	 */
	public static boolean isRelationship(Field field) {
		return field.isAnnotationPresent(JoinTable.class) || field.isAnnotationPresent(OneToOne.class);
	}

	/**
	 * Every column but "_id", which the database assigns on insert.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		try {
			for (Map.Entry<String, Field> column : getColumns(getClass()).entrySet()) {
				String name = column.getKey();
				Field field = column.getValue();
				Class<?> type = field.getType();
				if (type == boolean.class) {
					values.put(name, field.getBoolean(this) ? 1 : 0);
				} else if (type == int.class) {
					values.put(name, field.getInt(this));
				} else if (type == long.class) {
					values.put(name, field.getLong(this));
				} else if (type == double.class) {
					values.put(name, field.getDouble(this));
				} else if (type == Date.class) {
					Date date = (Date) field.get(this);
					if (date == null) {
						values.putNull(name);
					} else {
						values.put(name, date.getTime());
					}
				} else {
					values.put(name, (String) field.get(this));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	/**
	 * Reads the id and every column the cursor holds from its current row.
	 */
	public void initFromCursor(Cursor cursor) {
		int idIndex = cursor.getColumnIndex("_id");
		if (idIndex >= 0) {
			id = cursor.getLong(idIndex);
		}
		try {
			for (Map.Entry<String, Field> column : getColumns(getClass()).entrySet()) {
				int index = cursor.getColumnIndex(column.getKey());
				if (index < 0) {
					continue;
				}
				Field field = column.getValue();
				Class<?> type = field.getType();
				if (type == boolean.class) {
					field.setBoolean(this, cursor.getInt(index) != 0);
				} else if (type == int.class) {
					field.setInt(this, cursor.getInt(index));
				} else if (type == long.class) {
					field.setLong(this, cursor.getLong(index));
				} else if (type == double.class) {
					field.setDouble(this, cursor.getDouble(index));
				} else if (type == Date.class) {
					field.set(this, cursor.isNull(index) ? null : new Date(cursor.getLong(index)));
				} else {
					field.set(this, cursor.getString(index));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A @Column's name is its name attribute, else the name of the class's @JoinColumns entry at
	 * joinColumnIndex, else the field's own name.
	 */
	private static synchronized Map<String, Field> getColumns(Class<?> type) {
		Map<String, Field> columns = columnMap.get(type);
		if (columns == null) {
			columns = new LinkedHashMap<String, Field>();
			JoinColumns joinColumns = type.getAnnotation(JoinColumns.class);
			for (Class<?> c = type; c != null && c != HelperSQLObject.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					Column column = field.getAnnotation(Column.class);
					if (column == null) {
						continue;
					}
					String name = column.name();
					if (name.length() == 0 && column.joinColumnIndex() >= 0 && joinColumns != null) {
						name = joinColumns.value()[column.joinColumnIndex()].name();
					}
					if (name.length() == 0) {
						name = field.getName();
					}
					if (!columns.containsKey(name)) {
						field.setAccessible(true);
						columns.put(name, field);
					}
				}
			}
			columnMap.put(type, columns);
		}
		return columns;
	}
}
