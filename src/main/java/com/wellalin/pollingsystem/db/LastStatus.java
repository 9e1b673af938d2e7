package com.wellalin.pollingsystem.db;

import com.wellalin.pollingsystem.db.impl.PsLoggersImpl;

import java.util.function.Predicate;

/**
 * Filters logger records by their last status. FAIL reads the status's failure flag, SUCCESS is
 * its negation and BOTH accepts every record.
 */
public enum LastStatus implements Predicate<PsLoggersImpl.LoggerRecDB> {
    SUCCESS() {
        @Override
        public boolean test(PsLoggersImpl.LoggerRecDB rec)  {
            // Because SUCCESS is only "not failed", NO_STATUS records count as successes.
            return !FAIL.test(rec);
        }
    },
    FAIL() {
        @Override
        public boolean test(PsLoggersImpl.LoggerRecDB rec) {
            return rec.getStatus().wasLastMessageFailure();
        }
    },
    BOTH() {
        @Override
        public boolean test(PsLoggersImpl.LoggerRecDB rec) {
            return true;
        }
    },
    ;
    }
