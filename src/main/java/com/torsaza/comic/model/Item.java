/*
 * A base for records that round-trip through a tag-per-field XML text and into database rows by
 * reflection. toXMLString writes every public field, inherited ones included, as
 * <name>value</name>, wrapped in a tag named after the concrete class. loadFromXML reads values
 * back by matching field names. parseDbRecords refreshes rawXML and addtime before handing the
 * object to DbRecord.
 */
package com.torsaza.comic.model;

import com.torsaza.algrithms.Location;
import com.torsaza.manager.DbRecord;
import com.torsaza.utils.StringUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Item {
    public int index = 0;
    public String rawXML = "";
    public String addtime = "";

    /**
     * Null or empty input leaves the object unchanged.
     */
    public void loadFromXML(String xml) {
        if (StringUtils.isNUllOrEmpty(xml)) {
            return;
        }

        this.rawXML = xml;

        // getDeclaredFields covers only fields declared in the concrete subclass, so Item's own
        // index and addtime are not read back here.
        Field[] fields = this.getClass().getDeclaredFields();

        for (Field field : fields) {
            if (field.getName().equalsIgnoreCase("rawXML")) {
                continue;
            }

            // A missing or empty value between the open and close tags leaves the field at its
            // current value.
            String str = StringUtils.getStringBetween(xml, String.format("<%1$s>", field.getName()), String.format("</%1$s>", field.getName()));
            if (!StringUtils.isNUllOrEmpty(str)) {
                try {
                    field.setAccessible(true);

                    // NumberFormatException is a subclass of IllegalArgumentException, so a bad
                    // number is printed and that field is skipped while the remaining fields still
                    // load.
                    if (field.getType().equals(int.class)) {
                        field.setInt(this, Integer.parseInt(str));
                    } else if (field.getType().equals(double.class)) {
                        field.setDouble(this, Double.parseDouble(str));
                    } else if (field.getType().equals(float.class)) {
                        field.setFloat(this, Float.parseFloat(str));
                    } else if (field.getType().equals(Location.class)) {
                        field.set(this, Location.fromString(str));
                    } else {
                        field.set(this, str);
                    }

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public String toXMLString() {
        String r = "";
        // getFields returns public fields, inherited ones included. A null value is written as the
        // text null.
        Field[] fields = this.getClass().getFields();
        for (Field field : fields) {
            if (field.getName().equalsIgnoreCase("rawXML")) {
                continue;
            }
            try {
                r += String.format("<%1$s>%2$s</%1$s>", field.getName(), field.get(this));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        if (r.length() > 0) {
            String classname = this.getClass().getName();
            r = String.format("<%1$s>%2$s</%1$s>", classname, r);
        }
        return r;
    }


    /**
     * @see com.torsaza.manager.DbRecord
     */

    public DbRecord parseDbRecords(String tableName) {
        // rawXML is built before addtime is set, so the XML carries the addtime held before this
        // call.
        rawXML = this.toXMLString();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //日期格式化
        Date date = new Date();
        addtime = dateFormat.format(date);

        return DbRecord.createRecords(this, tableName);
    }


}
