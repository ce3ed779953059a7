/*
 * Keeps one fixed-size byte record, record 1 of a single device record store, as a table of small
 * saved values. initRecorder creates the store and a zeroed default record when the store is
 * empty, and should run before saveRecord. getRecord reads one byte by index, and saveRecord
 * rewrites one byte in place. Errors are printed, not thrown.
 */
package game;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * This class is handling the user datas stored in the record store.
 */
public class Recorder
{
   private static String storeName = "Raziel";
   /**
    * Every read and write moves this many bytes, so indexes 0 to 14 are valid.
    */
   private static int RECORD_SIZE = 15;

   public static byte getRecord( int index )
   {
      byte result = 0;
      byte[] record = new byte[RECORD_SIZE];
      RecordStore rs;

      try
      {
         rs = RecordStore.openRecordStore(storeName,false);

         // An empty store leaves result at 0; a missing store throws from openRecordStore, which
         // is printed, and 0 is also returned.
         if ( rs.getNumRecords() > 0 )
         {
            rs.getRecord(1,record,0);
            result = record[index];
         }

         rs.closeRecordStore();
      } catch (Exception e)
      {
         e.printStackTrace();
      }

      System.gc();

      return result;
   }
   
   public static void initRecorder()
   {
      byte[] record = new byte[RECORD_SIZE];
      RecordStore rs;

      try
      {
         rs = RecordStore.openRecordStore(storeName,true);

         // The default record is added only to an empty store, so a later call keeps the saved
         // values.
         if ( rs.getNumRecords() == 0)
         {
            for ( int i = 0 ; i < RECORD_SIZE ; i++ )
                record[i] = 0;
            
            record[8] = 2;
            rs.addRecord(record,0,RECORD_SIZE);
         }

         rs.closeRecordStore();
      } catch (RecordStoreException e)
      {
         e.printStackTrace();
      }
   }

   public static void saveRecord( int index, byte value )
   {
      byte[] record = new byte[RECORD_SIZE];
      RecordStore rs = null;

      try
      {
         rs = RecordStore.openRecordStore(storeName,false);
         // Assumes initRecorder already created record 1; otherwise the exception is printed and
         // nothing is saved, and the store is still closed below.
         rs.getRecord(1,record,0);
         // Only this byte changes; the others are written back exactly as they were read.
         record[index] = value;

         rs.setRecord(1,record,0,RECORD_SIZE);
      } catch (Exception e)
      {
         e.printStackTrace();
      } finally
      {
         try
         {
            if ( rs != null )
               rs.closeRecordStore();
         } catch (RecordStoreException e)
         {
            e.printStackTrace();
         }
      }

      System.gc();
   }
}
