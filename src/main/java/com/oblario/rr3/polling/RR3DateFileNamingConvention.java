/*
 * Two ways to name a counter file as a Function on RR3DateFile; both end in .BIN and both trim
 * siteID, so siteID must not be null.
 */
package com.oblario.rr3.polling;

import com.wellalin.traffic.common.TimeUtils;

import geocounts.traffic.formats.RawTrafficDataFilename;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.function.Function;

public enum RR3DateFileNamingConvention implements Function<RR3DateFile, String> {
    standard {
        @Override
        public String apply(RR3DateFile file) {
            SimpleDateFormat  sdfDate = TimeUtils.simpleDateFormat("yy-MM-dd");
            SimpleDateFormat  sdfTime = TimeUtils.simpleDateFormat("HHmm");
            // Get current date and time

            long now = TimeUtils.newCalendar().getTimeInMillis();
            long d = file.getFirstDate();
            StringBuilder sb = new StringBuilder();
            // The name starts with the polling date, not the file's date, so one file polled on
            // two days gets two names; the shape is yy-MM-dd SITE (Start yy-MM-dd at HHmm).BIN.
            sb.append(sdfDate.format(now));
            sb.append( " ");
            sb.append(file.siteID.trim());
            sb.append(" (Start ");
            sb.append(sdfDate.format(d));
            sb.append(" at ");
            sb.append(sdfTime.format(d));
            sb.append(")");
            sb.append(".BIN");
            return sb.toString();

        }
    },
    gcfbin {
        @Override
        public String apply(RR3DateFile file) {
            GregorianCalendar startTime = TimeUtils.newCalendar(file.getFirstDate());
            // Passes site, start calendar and file ID to RawTrafficDataFilename and appends .BIN
            // to its form without extension.
            RawTrafficDataFilename name = RawTrafficDataFilename.create(file.siteID.trim(), startTime, file.getFileID());
            return name.toStringNoExt() + ".BIN";
        }
    }
    ;
}
