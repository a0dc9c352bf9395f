package com.quatatec.sms.mongo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * Writes documents to the MongoDB collection named after their class.
 */
@Component
public class BaseMongoDao<T> {

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Returns the document, with _id filled by MongoDB when it was null.
     */
    public T insert(T document) {
        return mongoTemplate.insert(document);
    }
}
