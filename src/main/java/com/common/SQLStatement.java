/*
 * Builds the SQL text that creates three tables and seeds the first two with starting rows. The
 * tables hold alarm thresholds, trip records and positions. Each method only returns a string.
 * Running it, and creating a table before inserting into it, is left to the caller.
 */
package com.common;

public class SQLStatement {


    public static String construct_SQL_statement_AlarmConfig ()
    {
        StringBuffer statement = new StringBuffer ();
        // The id column autoincrements, but both seed methods give explicit ids, so the seeded
        // rows are known by number.
        statement.append("create table Sys_AlarmConfig (id integer primary key" + " autoincrement,");

        statement.append("BatteryVol integer,BatteryTemp integer,MotorTemp integer,EscTemp integer,UnitMph integer,UnitFahrenheit integer,Speaker integer");

        statement.append(")");
        String sql = statement.toString();

        return sql;
    }

    public static String init_SQL_statement_AlarmConfig()
    {
        StringBuffer statement = new StringBuffer ();

        // Seeds the single settings row with id 1. With the alarm dialog's scaling, BatteryVol 20
        // reads as 10.0 V. The three temperatures of 60 are Celsius and show as 140.0 when
        // Fahrenheit is on.
        statement.append("insert into Sys_AlarmConfig (id,BatteryVol,BatteryTemp,MotorTemp,EscTemp,UnitMph,UnitFahrenheit,Speaker) ").append("VALUES (1, 20, 60,60,60,0,0,0)");
        String sql = statement.toString();
        return sql;
    }

    public static String construct_SQL_statement_Record()
    {
        StringBuffer statement = new StringBuffer();
        statement.append("create table Sys_Record (id integer primary key" + " autoincrement,");

        statement.append("Name text,CreateTime text,RunTime text,VolAvg text,VolMin text,VolMax text,BatteryTempAvg text,BatteryTempMax text,");
        statement.append("MotorTempAvg text,MotorTempMax text,EscTempAvg text,EscTempMax text,");

        statement.append("Distance text,SpeedAvg text,SpeedMax text");

        statement.append(")");

        String sql = statement.toString();

        return sql;
    }

    public static String init_SQL_statement_Record()
    {
        StringBuffer statement = new StringBuffer();
        // Five insert statements, with ids 1 to 5, are joined into one string, and each ends in a
        // semicolon.
        statement.append("insert into Sys_Record (id,IsUsed) VALUES (1, 0);");
        statement.append("insert into Sys_Record (id,IsUsed) VALUES (2, 0);");
        statement.append("insert into Sys_Record (id,IsUsed) VALUES (3, 0);");
        statement.append("insert into Sys_Record (id,IsUsed) VALUES (4, 0);");
        statement.append("insert into Sys_Record (id,IsUsed) VALUES (5, 0);");
        String sql = statement.toString();
        return sql;
    }

    public static String construct_SQL_statement_Position()
    {
        StringBuffer statement = new StringBuffer();

        statement.append("create table Sys_Position (id integer primary key" + " autoincrement,");

        // Index is wrapped in brackets because INDEX is an SQL keyword, so queries that name this
        // column need the same quoting.
        statement.append("RecordID integer,[Index] integer,Longitude text,Latitude text");

        statement.append(")");

        String sql = statement.toString();

        return sql;
    }
}
