/*
 * Reads driver-card files and vehicle-unit downloads through the ro.norsazo parsers and keeps the
 * results in fields that the getters return. ParseTachoDownload checks the signature and reads the
 * authenticating company from the overview. It then works out the company-lock state from the lock
 * records, finds the first and last days that have activity changes, and lists the calendar days
 * missing between them. Each parse call resets error first. A parse that fails or stops early
 * leaves earlier lock and activity values in place, so read the getters only after a call that
 * returned NoError or one of the two date warnings.
 */
package IxteNix;

import java.util.ArrayList;

import org.slf4j.Logger;

import ro.norsazo.control.ParseDriverCard;
import ro.norsazo.control.ParseTachoDownload;
import ro.norsazo.model.ActivityChangeInfo;
import ro.norsazo.model.TachoDownload;
import ro.norsazo.model.activity.Activity;
import ro.norsazo.model.overview.VuCompanyLocksRecord;

public class TachoParser {

	private TachoDownload tachoDownload;
	/**
	 * Signature is also set when a parse throws any exception. NoActivityOnTheFirstDate and
	 * NoActivityOnTheLastDate are set while parsing carries on, so the activity fields are still
	 * filled when they are reported.
	 */
	public enum Error {NoError,Signature,NoActivityRecord,NoActivityChangeInfo,NoActivityOnTheFirstDate,NoActivityOnTheLastDate};
	private Error error;
	private final Logger logger;
	/**
	 * ParseTachoDownload sets all four flags together. When a current lock exists, exactly one of
	 * companyCardLockedIn and otherCompanyCardLockedIn is true.
	 */
	private boolean companyCardLockedIn, companyCardLockedOut,  otherCompanyCardLockedIn, noCompanyCardLockedIn;
	private String companyName, cardNumber, lockinCompanyName, lockinCardNumber, lastLockInCompanyName, lastLockInCardNumber;
	/**
	 * Each of these times is stored in milliseconds: the parser's second values are multiplied by
	 * 1000 before they are assigned.
	 */
	private long lockinDate, lastLockInDate, lastLockOutDate, firstActivity, lastActivity;
	/**
	 * Each list holds day strings from Globals.getFormatedDay, not timestamps. All three are
	 * cleared at the start of each ParseTachoDownload call.
	 */
	private final ArrayList noActivityDay, noActivityStart, noActivityEnd;
	

	public TachoParser(Logger logger) { 
		this.logger=logger; 
		error=Error.NoError;
		companyCardLockedIn=false;
		otherCompanyCardLockedIn=false;
		noCompanyCardLockedIn=false;
		companyCardLockedOut=false;
		noActivityDay = new ArrayList();
		noActivityStart = new ArrayList();
		noActivityEnd = new ArrayList();
	}
	
    public TachoDownload getTachoDownload() { return tachoDownload; }
    public Error getError() { return error; }
    public boolean isCompanyCardLockedIn() { return companyCardLockedIn; }
    public boolean isCompanyCardLockedOut() { return companyCardLockedOut; }
    public boolean isOtherCompanyCardLockedIn() { return otherCompanyCardLockedIn; }
    public boolean isNoCompanyCardLockedIn() { return noCompanyCardLockedIn; }
    /**
     * True when the last download had at least one gap day or gap range between its first and last
     * activity days.
     */
    public boolean isNoActivityRecord() { return noActivityDay.size()>0 || noActivityStart.size()>0 ||noActivityEnd.size()>0; }
    public long getLockinDate() { return lockinDate; }
    public String getLastLockInCompanyName() { return lastLockInCompanyName; }
    public String getLastLockInCardNumber() { return lastLockInCardNumber;  }
    public long getLastLockInDate() { return lastLockInDate; }
    public String getCompanyName() { return companyName; }
    public String getCardNumber() { return cardNumber; }
    public String getLockinCompanyName() { return lockinCompanyName; }
    public String getLockinCardNumber() { return lockinCardNumber; }
    public long getLastLockOutDate() { return lastLockOutDate; }
    public long getFirstActivity() { return firstActivity; }
    public long getLastActivity() { return lastActivity; }
    public ArrayList getNoActivityDay() { return noActivityDay; }
    public ArrayList getNoActivityStart() { return noActivityStart; }
    public ArrayList getNoActivityEnd() { return noActivityEnd; }
    
 	
	/**
	 * Only checks the signature. The parsed card is discarded, and error becomes Signature when
	 * the card is unsigned or parsing throws.
	 */
	public void ParseDriverCard(String filename) {
		error=Error.NoError;
		try {
			ParseDriverCard parseDriverCard=new ParseDriverCard();
			ro.norsazo.model.card.DriverCard driverCard = parseDriverCard.parseFile(filename);
			if(!driverCard.isSigned()) { error=Error.Signature; };
			} catch (Exception ex) {
				error=Error.Signature;
				logger.error(null, ex);
			}
	}
 
	/**
	 * Adds the last change's minute-of-day times 60 to the date of the last daily record. For
	 * example, a change at minute 1020 gives the record date plus 61200, in the same unit as
	 * getActivityRecordDate and not converted to milliseconds. Any failure, including an empty
	 * record list, returns 0 and sets Signature. error is not reset first.
	 */
	public long GetLastActivityDate(String filename) {
		try {
			ParseDriverCard parseDriverCard=new ParseDriverCard();
			ro.norsazo.model.card.DriverCard driverCard = parseDriverCard.parseFile(filename);
			ro.norsazo.model.card.ActivityDailyRecord lastactivity=(ro.norsazo.model.card.ActivityDailyRecord)driverCard.getCardDriverActivity().getActivityDailyRecords().get(driverCard.getCardDriverActivity().getActivityDailyRecords().size()-1);
			long lastactivitydate=lastactivity.getActivityRecordDate()+((ActivityChangeInfo)lastactivity.getActivityChangeInfos().get(lastactivity.getActivityChangeInfos().size()-1)).getTimeOfChange()*60; 
			return lastactivitydate;
			} catch (Exception ex) {
				error=Error.Signature;
				logger.error(null, ex);
			}
			return 0; 
	}
	
	public void ParseTachoDownload(String filename) {
		
		int i;
		// The error and the no-activity lists are reset per call.
		error=Error.NoError;
		noActivityDay.clear();
		noActivityStart.clear();
		noActivityEnd.clear();
		 try{
			 ParseTachoDownload parseTachoDownload=new ParseTachoDownload();
			 tachoDownload = parseTachoDownload.parseFile(filename);
			 
			 // An unsigned download returns here before any lock or activity field is updated.
			 if(!tachoDownload.isSigned()) { error=Error.Signature; return; };
			 	
			  logger.info("Filename : "+filename); 
			  companyName = tachoDownload.getOverview().getVuDownloadActivityData().getCompanyOrWorkshopName().getName();
			  cardNumber = tachoDownload.getOverview().getVuDownloadActivityData().getFullCardNumber().getCardNumber().toString();
			  logger.info("Authentication company Name : "+companyName+" card number : "+cardNumber);
				  
			  // Lock and unlock times in these records are epoch seconds, which is why the current
			  // time is divided by 1000 below.
			  ArrayList<VuCompanyLocksRecord> companylocksarray = tachoDownload.getOverview().getVuCompanyLocksData().getVuCompanyLocksRecords();
	          VuCompanyLocksRecord companylockedin=null;
	          // The first record in list order whose lock-out time is still in the future is taken
	          // as the current lock, and the loop stops there.
	          for (VuCompanyLocksRecord companylock:companylocksarray) {
	        	  //check for currently locked-in company
	              if(companylock.getLockOutTime()>System.currentTimeMillis()/1000) {companylockedin=companylock; break;}
	          }
	          if(companylocksarray.isEmpty())
	          {
	                noCompanyCardLockedIn = true;
	                lastLockInCompanyName = ""; 
	                lastLockInCardNumber = ""; 
	                lastLockInDate = 0; 
	                lastLockOutDate = 0;
	          } else {
	                noCompanyCardLockedIn = false;
	                // The last record in the list is treated as the most recent lock, whether or
	                // not it is still active.
	                VuCompanyLocksRecord lastcompanylock=companylocksarray.get(companylocksarray.size()-1); 
	                lastLockInCompanyName = lastcompanylock.getComapnyName().getName();
	                lastLockInCardNumber = lastcompanylock.getCompanyCardNumber().getCardNumber().toString();
	                lastLockInDate = lastcompanylock.getLockInTime()*1000L;
	                lastLockOutDate = lastcompanylock.getLockOutTime()*1000L;
	                }
	            if(companylockedin==null)
	            {   
	            	//if company has just locked out, ie company has been represented in company locks records,  but is not anymore locked in
	                if (!noCompanyCardLockedIn && lastLockInCompanyName.equals(companyName))
	                { 	
	                	logger.info("Company Card Locked Out : "+Globals.getFormatedDayHour(lastLockOutDate,false));
	                	companyCardLockedOut=true; 
	                } else { companyCardLockedOut=false; }
	                lockinCompanyName = ""; 
	                lockinCardNumber = ""; 
	                lockinDate = 0;
	                companyCardLockedIn=false;
	                otherCompanyCardLockedIn=false;
	            } else 
	            {
	                lockinCompanyName = companylockedin.getComapnyName().getName();
	                lockinCardNumber = companylockedin.getCompanyCardNumber().getCardNumber().toString();
	                lockinDate = companylockedin.getLockInTime()*1000L;
	                logger.info("Lockedin company Name : "+lockinCompanyName+" card number : "+lockinCardNumber);
	                logger.info("LockinDate: "+Globals.getFormatedDayHour(lockinDate,false));
	                // The lock counts as this company's when the first 13 characters of the two
	                // card numbers match or the names are equal. A card number shorter than 13
	                // characters throws here, and the catch turns that into Signature.
	                if (lockinCardNumber.substring(0, 13).equals(cardNumber.substring(0, 13)) || lockinCompanyName.equals(companyName))
	                {
	                	companyCardLockedIn=true;
		                otherCompanyCardLockedIn=false;
	                }
	                else
	                {
	                	companyCardLockedIn=false;
		                otherCompanyCardLockedIn=true;
	                }
	                companyCardLockedOut=false;
	            } 
         
        
	    ArrayList<Activity> activityarray=tachoDownload.getActivities();
        int activitiesSize=activityarray.size();
        logger.info("Activity Record Count : "+activitiesSize);
        // With no daily records, the first and last activity and the gap lists are left unset.
        if (activitiesSize==0) { error=Error.NoActivityRecord; return; }
        
        //Find first day with activity
        i=0;
        while(activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos()==null && i<activitiesSize-1) i++;
        // The scan stops at the last index without testing it, so this check looks at the stop
        // position. Hitting the end is not by itself a failure, since the last record may hold
        // change infos.
        if(i==activitiesSize-1 && activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos()==null) {error=Error.NoActivityChangeInfo; return; };
        // Only a warning. It can be overwritten below by NoActivityOnTheLastDate.
        if(i>0) error=Error.NoActivityOnTheFirstDate;
        
        // The day's timeReal in seconds plus the first change's minute-of-day times 60. For
        // example, a first change at minute 480 gives timeReal + 28800, then times 1000 for
        // milliseconds.
        firstActivity=activityarray.get(i).getTimeReal()+((ActivityChangeInfo)activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().get(0)).getTimeOfChange()*60;
        firstActivity=firstActivity*1000L;
        int firstActivityIndex=i;
        
        //Find last day with activity
        i=activitiesSize-1; 
        while(activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos()==null && i>0) i--;
        if(i!=activitiesSize-1) error=Error.NoActivityOnTheLastDate;
       
        // Despite its name, this is the index of the last change info, not the count.
        int infosSize=activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().size()-1;
        lastActivity=activityarray.get(i).getTimeReal()+((ActivityChangeInfo)activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().get(infosSize)).getTimeOfChange()*60;
        lastActivity=lastActivity*1000L;
        int lastActivityIndex=i;
        logger.info("First activity : "+Globals.getFormatedDayHour(firstActivity,false)+" last activity : "+Globals.getFormatedDayHour(lastActivity,false));
       
        // Every daily record between the first and last activity days is compared with the one
        // before it, including days without change infos, so only missing records count as gaps.
        long previoustimestamp=activityarray.get(firstActivityIndex).getTimeReal();
		for(i=firstActivityIndex+1;i<=lastActivityIndex;i++) {
				long currenttimestamp=activityarray.get(i).getTimeReal();
				// A difference above two days gives a range. For example, records on day 1 and day
				// 5 give a range from day 2 to day 4. A difference of exactly two days falls
				// through to the single-day branch and gives day 2. A difference of one day or
				// less adds nothing.
				if(currenttimestamp-previoustimestamp>2*Globals.ONEDAY) {
					noActivityStart.add(Globals.getFormatedDay((previoustimestamp+Globals.ONEDAY)*1000L,false));
					noActivityEnd.add(Globals.getFormatedDay((currenttimestamp-Globals.ONEDAY)*1000L,false));
					logger.info("No activity record between "+Globals.getFormatedDay((previoustimestamp+Globals.ONEDAY)*1000L,false)+" and : "+Globals.getFormatedDay((currenttimestamp-Globals.ONEDAY)*1000L,false));
				} else if(currenttimestamp-previoustimestamp>1*Globals.ONEDAY ) {
					 noActivityDay.add(Globals.getFormatedDay((previoustimestamp+Globals.ONEDAY)*1000L,false));
					 logger.info("No activity recor on day "+Globals.getFormatedDay((previoustimestamp+Globals.ONEDAY)*1000L,false));	
				 }
			
			// The next gap is always measured from the record just checked, not from the first
			// day.
			previoustimestamp=currenttimestamp; 
			
		}  
		
     } catch (Exception ex) {
       // Any runtime failure, such as a missing overview section, is reported as Signature.
       logger.error(null, ex);
       error=Error.Signature;
     }
	}

}
