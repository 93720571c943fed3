// Replacement for the outside framework's cn.cerc.mis.core.CustomService: a service whose public no-arg methods
// read dataIn(), fill dataOut() and return true on success.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;

public abstract class CustomService extends Handle {
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();

    public DataSet dataIn() {
        return dataIn;
    }

    /** Set by the caller (ServiceSign) before a method runs. */
    public void setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    /** The message of the output (set when a method fails). */
    public String message() {
        return dataOut.message();
    }

    public void setMessage(String message) {
        dataOut.setMessage(message);
    }

    /** Sets the message and returns false, for "return fail(...)" in a method. */
    public boolean fail(String message) {
        setMessage(message);
        return false;
    }

    /** The session's MySQL connection, as far as a service marks it. */
    public Mysql getMysql() {
        return new Mysql();
    }

    public class Mysql {

        /** Marks the session's connection with a tag (e.g. 1 while a long job runs), kept as the session property "mysql.tag". */
        public void setTag(int tag) {
            getSession().setProperty("mysql.tag", tag);
        }
    }

    /** A helper service working for the owner: its session, and with shareData its very input and output. */
    public void init(CustomService owner, boolean shareData) {
        setSession(owner.getSession());
        if (shareData) {
            this.dataIn = owner.dataIn;
            this.dataOut = owner.dataOut;
        }
    }
}
