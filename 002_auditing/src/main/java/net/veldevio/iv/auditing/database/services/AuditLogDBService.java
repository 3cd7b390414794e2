package net.veldevio.iv.auditing.database.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.veldevio.iv.auditing.database.dao.AuditLogDAO;
import net.veldevio.iv.auditing.database.mapper.AuditLogMapper;
import net.veldevio.iv.auditing.dto.AuditLog;
import net.veldevio.iv.auditing.dto.AuditLogFilter;
import net.veldevio.iv.auditing.dto.AuditLogInfoText;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class AuditLogDBService
{
	/**
	 * These are the parameter names of the map handed to the mapper, and they must match the names
	 * its statements reference.
	 */
	private final String USER_ID = "userID";
	private final String USER_EMAIL = "userEmail";
	private final String USER_ACTION = "userAction";
	private final String START_DATE = "startDate";
	private final String START_INDEX = "startIndex";
	private final String PAGE_LIMIT = "pageLimit";
	private final String END_DATE = "endDate";
	private final String CRITERIA = "criteria";

	// get an instance of Logger
	static final Logger log = LogManager.getLogger(AuditLogDBService.class);

	@Autowired
	private AuditLogMapper mapper;

	/**
	 * Add the log for audited actions
	 * @param userID
	 * @param userName
	 * @param userAction
	 * @param infoText
	 * @param txnStatus
	 */
	@Transactional
	public boolean addLog(String userID, String userName,String userEmail, String userAction, Map<String, Object> infoText, boolean txnStatus)
	{
		AuditLogDAO dao = null;
		long currentTime;

		try
		{
			currentTime = System.currentTimeMillis();
			dao = new AuditLogDAO();

			dao.setUserID(userID);
			dao.setUserName(userName);
            dao.setUserEmail(userEmail);
			dao.setUserAction(userAction);

			// A null map is stored as the JSON text null.
			dao.setInfoText(new ObjectMapper().writeValueAsString(infoText));

			// The timestamp is taken on the server at write time.
			dao.setTxnDate(new Timestamp(currentTime));
			dao.setTxnStatus(txnStatus);

			mapper.insertLog(dao);

			log.debug( "AuditLogDBService:addLog:: Audit Log added Successfully" );
			return true;
		}
		catch (Exception ex)
		{
			log.error( "AuditLogDBService:addLog:: Exception - " +  ex.getMessage(), ex );
			return false;
		}
	}

	/**
	 *
	 * Add the log for audited actions
	 *
	 * @param auditLog auditLog contains all the required information for an audited action
	 *
	 */
	@Transactional
	public boolean addLog(AuditLog auditLog)
	{
		AuditLogDAO dao = null;
		long currentTime;

		try
		{
			currentTime = System.currentTimeMillis();
			dao = new AuditLogDAO();

			dao.setUserID(auditLog.getUserID());
			dao.setUserName(auditLog.getUserName());
			dao.setUserEmail(auditLog.getUserEmail());
			dao.setUserAction(auditLog.getUserAction());

			dao.setInfoText(new ObjectMapper().writeValueAsString(auditLog.getInfoText()));

			// Any txnDate already set on the incoming AuditLog is ignored in favour of the current
			// server time.
			dao.setTxnDate(new Timestamp(currentTime));
			dao.setTxnStatus(auditLog.isTxnStatus());

			mapper.insertLog(dao);

			log.debug( "AuditLogDBService:addLog:: Audit Log added Successfully" );
			return true;
		}
		catch (Exception ex)
		{
			log.error( "AuditLogDBService:addLog:: Exception - " +  ex.getMessage(), ex );
			return false;
		}
	}

	/**
	 *  Gets a report of the audited actions
	 * @param auditLogFilter
	 * @return Audited report
	 */
    public List<AuditLog> getReport(AuditLogFilter auditLogFilter)
    {
        List<AuditLogDAO> daoList = null;
        List<AuditLog> list = null;

        try
        {
            HashMap<String, Object> hash = new HashMap<>();

            if ( auditLogFilter.getStartDate() != null && !auditLogFilter.getStartDate().trim().equals("") )
            {
                // A date-only value is widened to the whole day: D becomes "D 00:00:00" and the
                // end date "D 23:59:59", so both boundary days are included.
                auditLogFilter.setStartDate(auditLogFilter.getStartDate() + " 00:00:00");
            }

            if ( auditLogFilter.getEndDate() != null && !auditLogFilter.getEndDate().trim().equals("") )
            {
                auditLogFilter.setEndDate(auditLogFilter.getEndDate() +  " 23:59:59");
            }

            // Only non-null filters become keys, so the mapper sees an absent key rather than a
            // null value. A blank date still passes this check, unpadded.
            if (auditLogFilter.getUserIds() != null)
                hash.put(USER_ID, auditLogFilter.getUserIds());

            if (auditLogFilter.getStartDate() != null)
                hash.put(START_DATE, auditLogFilter.getStartDate());

            if (auditLogFilter.getEndDate() != null)
                hash.put(END_DATE, auditLogFilter.getEndDate());

            if (auditLogFilter.getUserActions() != null)
                hash.put(USER_ACTION, auditLogFilter.getUserActions());

            if (auditLogFilter.getUserEmails() != null)
                hash.put(USER_EMAIL, auditLogFilter.getUserEmails());

            daoList = mapper.report(hash);

            if (daoList != null)
            {
                list = new ArrayList<>();

                daoToDto(daoList, list);
            }

            log.debug("AuditLogDBService:getReport:: Number of Records fetched from DB = " + (daoList != null ? daoList.size():"0"));
        }
        catch (Exception ex)
        {
            log.error( "AuditLogDBService:getReport:: Exception - " +  ex.getMessage(), ex );
        }

        return list;
    }

    /**
     *  Gets a report of the audited actions
     * @param listUserID user IDs; only the first one is used
     * @param listUserEmail Email of the user
     * @param startDate start date
     * @param endDate end date
     * @param startIndex start index of the page
     * @param pageLimit page size limit
     * @param criteria Criteria for the audit filter
     * @return Return list of audit list
     */
	public List<AuditLog> getReport(List<String> listUserID, List<String> listUserEmail, String startDate, String endDate, Integer startIndex, Integer pageLimit, String criteria)
	{
		List<AuditLogDAO> daoList = null;
		List<AuditLog> list = null;
		String strUserID = null;

		try
		{
			HashMap<String, Object> hash = new HashMap<>();

			if (listUserID != null && listUserID.size() > 0)
				strUserID = listUserID.get(0);

			if ( startDate != null && !startDate.trim().equals("") )
			{
				startDate = startDate + " 00:00:00";
			}

			if ( endDate != null && !endDate.trim().equals("") )
			{
				endDate = endDate + " 23:59:59";
			}

			hash.put(USER_ID, strUserID);
			hash.put(START_DATE, startDate);
			hash.put(END_DATE, endDate);

			if ( criteria != null && !criteria.isEmpty() )
			{
				// Whitespace next to quotes is compacted before the value is wrapped in %
				// wildcards. For example, "a" : "b" becomes %"a":"b"%.
				criteria = removeWhiteSpaces(criteria);
				
				hash.put(CRITERIA , "%" + criteria + "%");
			}
			
			// Paging keys are added only when they are given.
			if ( startIndex != null)
				hash.put(START_INDEX, startIndex);
			
			if ( pageLimit != null)
				hash.put(PAGE_LIMIT, pageLimit);

			if (listUserEmail != null && listUserEmail.size() > 0)
				hash.put(USER_EMAIL, listUserEmail);

			daoList = mapper.report(hash);
			if (daoList != null)
			{
				list = new ArrayList<>();

				daoToDto(daoList, list);
			}

			log.debug("getReport:: Number of Records fetched from DB = " + (daoList != null ? daoList.size():"0"));
		}
		catch (Exception ex)
		{
			log.error( "getReport:: Exception - " +  ex.getMessage(), ex );
		}

		return list;
	}

	/**
	 *  Remove the white spaces from the string
	 * @param json the string to remove the white spaces from
	 * @return the white spaces removed string
	 */
	private String removeWhiteSpaces(String json)
	{
		String result = null;
		StringBuffer strBuffer = null;

		try
		{
			if ( json != null )
			{
				strBuffer = new StringBuffer();

				int lenght = json.length();
				for ( int i = 0; i < lenght; i++ )
				{
					char c = json.charAt(i);

					// The last character has no successor to inspect, so it is kept unless it is a
					// space.
					if (i == lenght - 1)
					{
						if ( c != ' ' ) strBuffer.append(c);
					}
					else
					{
						if ( c == '\"' )
						{
							if ( json.charAt(i + 1) == ' ' )
							{
								strBuffer.append(c);
								// This skips the one space that follows the quote.
								i++;
							}
							else
								strBuffer.append(c);
						}
						else if ( c == ' ' )
						{
							if ( json.charAt(i + 1) != '\"' ) strBuffer.append(c);
						}
						else
							strBuffer.append(c);
					}
				}
			}
		}
		catch (Exception e) {
		}

		return strBuffer.toString();
	}

	/**
	 * Counts the audit log rows matching the filter
	 * @param listUserID user IDs; only the first one is used
	 * @param listUserEmail Email address of the user
	 * @param startDate start date
	 * @param endDate end date
	 * @return row count
	 */
	public int getRowCount(List<String> listUserID,List<String> listUserEmail, String startDate, String endDate, String criteria)
	{
		String strUserID = null;
		int count = 0;

		try
		{
			HashMap<String, Object> hash = new HashMap<>();

			if (listUserID != null && listUserID.size() > 0)
				strUserID = listUserID.get(0);

			if( startDate != null && !startDate.trim().equals("") )
			{
				startDate = startDate + " 00:00:00";
			}

			if ( endDate != null && !endDate.trim().equals("") )
			{
				endDate = endDate + " 23:59:59";
			}

			hash.put(USER_ID, strUserID);
			hash.put(START_DATE, startDate);
			hash.put(END_DATE, endDate);
			if ( criteria != null && !criteria.isEmpty() )
			{
				criteria = removeWhiteSpaces(criteria);
				
				hash.put(CRITERIA , "%" + criteria + "%");
			}

			if (listUserEmail != null && listUserEmail.size() > 0)
				hash.put(USER_EMAIL, listUserEmail);
			
			count = mapper.rowCount(hash);

			log.debug("getRowCount:: Number of Records fetched from DB = " + count);
		}
		catch (Exception ex)
		{
			log.error( "getRowCount:: Exception - " +  ex.getMessage(), ex );
		}

		return count;
	}


	/**
	 *  Converts data access objects to audit log DTOs
	 * @param daoList List of data access objects
	 * @param list List of audit logs
	 */
	private void daoToDto(List<AuditLogDAO> daoList, List<AuditLog> list)
	{
		String methodName = ":: daoToDto --";
		for (AuditLogDAO dao : daoList)
		{
			AuditLog dto = new AuditLog();

			dto.setUserID(dao.getUserID());
			dto.setUserName(dao.getUserName());
			dto.setUserAction(dao.getUserAction());
			try{
				// The value is written as JSON from a Map but read back into AuditLogInfoText, so
				// parsing depends on the stored keys fitting that class.
				dto.setInfoText(new ObjectMapper().readValue(dao.getInfoText(), AuditLogInfoText.class));
			}catch(Exception e){
				log.error(methodName +  "Error parsing infotext: {}" , dao.getInfoText());
			}
			dto.setTxnDate(dao.getTxnDate());
			dto.setTxnStatus(dao.isTxnStatus());
			dto.setUserEmail(dao.getUserEmail());

			list.add(dto);
		}
	}
}
