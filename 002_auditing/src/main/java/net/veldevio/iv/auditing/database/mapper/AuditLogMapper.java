/*
 * MyBatis mapper for audit log rows: insertLog stores one, while report and rowCount query with
 * filter values keyed by name.
 */
package net.veldevio.iv.auditing.database.mapper;

import java.util.HashMap;
import java.util.List;

import net.veldevio.iv.auditing.database.dao.AuditLogDAO;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AuditLogMapper {

	void insertLog(AuditLogDAO dao);

	List<AuditLogDAO> report(HashMap<String, Object> hash);

	int rowCount(HashMap<String, Object> hash);

}
