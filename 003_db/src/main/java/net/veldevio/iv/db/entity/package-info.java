/**
 * Registers the Hibernate type "json", backed by JsonStringType, for this package's entities.
 */
@TypeDef(name = "json", typeClass = JsonStringType.class)
package net.veldevio.iv.db.entity;

import com.vladmihalcea.hibernate.type.json.JsonStringType;

import org.hibernate.annotations.TypeDef;
