/*
 * Sends mail by writing a one-line bash script that pipes the message into the mutt command, then
 * running that script through a bash child process. Both public entry points lead into the
 * three-argument sendPollingResult. It builds the command with the quoting helpers, closes the
 * script file and only then hands it to runScriptFile.
 */
package com.wellalin.sendemail;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class SendEmailSendMail extends SendEmail {
   @Override
   protected String    getEmailAddressDelim() { return " ";}

   @Override
   public void sendPollingResult(String message, File log) throws Exception {
       // Uses the inherited subject field as the subject.
       sendPollingResult(subject, message, log);
   }

   public void sendPollingResult(String subject, String message, File log) throws Exception {
       String       script    = otherConfig;
       File         scriptFile  = new File(script);
       // PrintWriter creates or truncates the file at otherConfig, so each send replaces the
       // previous script.
       PrintWriter  scriptWriter= new PrintWriter(scriptFile);

       try {
           //TODO hack NOT generic dependancy on mutt
           scriptWriter.print("echo \""+ escapeForDoubleQuotes(message) +"\" | mutt ");
           scriptWriter.print(" -e 'set from="); scriptWriter.print(FROM); scriptWriter.print(" realname="); scriptWriter.print(FROM);  scriptWriter.print("' ");
           scriptWriter.print("-s ");
           scriptWriter.print("\""+ escapeForDoubleQuotes(subject) +"\"");
           if (hasBCCList()) {
               scriptWriter.print(" -b ");
               // Whitespace-separated BCC addresses become one comma-joined argument, e.g. "a@x
               // b@y" becomes 'a@x,b@y'.
               scriptWriter.print(singleQuote(getBCCEmails().trim().replaceAll("\\s+", ",")));
           }
           if (log != null) {
               // The -- ends mutt's attachment list, so the recipients printed next are not read
               // as more files.
               scriptWriter.print(" -a "); scriptWriter.print(singleQuote(log.getAbsolutePath())); scriptWriter.print(" --");
           }
           scriptWriter.print(" ");
           scriptWriter.print(quoteWords(getToEmails()));
       } finally {
           // Closing before running ensures the whole command is on disk when bash executes it.
           scriptWriter.flush();
           scriptWriter.close();
       }
       runScriptFile(scriptFile);
   }

   // escapes the characters bash still interprets inside a double-quoted string
   private static String escapeForDoubleQuotes(String text) {
       if (text == null) {
           return null;
       }
       StringBuilder sb = new StringBuilder();
       for (char c : text.toCharArray()) {
           // For example, a$b becomes a\$b, so bash does not expand the dollar sign.
           if (c == '\\' || c == '"' || c == '$' || c == '`') {
               sb.append('\\');
           }
           sb.append(c);
       }
       return sb.toString();
   }

   // wraps text in single quotes so bash passes it through as one literal word
   private static String singleQuote(String text) {
       // Each embedded quote closes the string, adds an escaped quote and reopens it, so it's
       // becomes 'it'\''s'.
       return "'" + text.replace("'", "'\\''") + "'";
   }

   // quotes each whitespace-separated word so bash passes each one through literally
   private static String quoteWords(String text) {
       StringBuilder sb = new StringBuilder();
       // Leading whitespace yields an empty first token, which is skipped. The result ends with a
       // space, e.g. " a b" gives 'a' 'b' followed by a space.
       for (String word : text.split("\\s+")) {
           if (word.isEmpty()) {
               continue;
           }
           sb.append(singleQuote(word));
           sb.append(' ');
       }
       return sb.toString();
   }

   private boolean runScriptFile(File src) throws IOException, InterruptedException {
        try {
            // The ./name call needs execute permission. A failure here is only printed, and the
            // run still goes ahead.
            Runtime.getRuntime().exec(new String[]{"chmod", "700", src.getAbsolutePath()});
        } catch(Exception e) {
            e.printStackTrace();
        }
       StringBuilder sb = new StringBuilder();
       sb.append("cd ");
       sb.append(singleQuote(src.getAbsoluteFile().getParent()));
       sb.append("/ && ./");
       sb.append(singleQuote(src.getName()));

       File wd = new File("/bin");

       System.out.println(wd);

       Process proc = null;
       try {
           // Bash reads the cd-and-run line and then exit from stdin, so it ends once the script
           // finishes.
           proc = Runtime.getRuntime().exec("/bin/bash", null, wd);
       } catch(IOException e) {
        e.printStackTrace();
       }
       if (proc != null) {
           BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
           PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(proc.getOutputStream())), true);
           out.println(sb.toString());
           out.println("exit");

           // Send output to the screen
           try {
               String line;
               // Reading stdout to end of stream before waitFor keeps the child from blocking on a
               // full pipe.
               while ((line = in.readLine()) != null) {
                   System.out.println(line);
               }
               // Wait for process to complete
               proc.waitFor();
           } finally {
               in.close();
               out.close();
               proc.destroy();
           }
       }
       // Returns true whether or not bash started, and the caller ignores the result.
       return true;
   }

   @Override
   public void sendPollingMessage(String subject, String message) throws Exception {
       // A null log leaves out the -a attachment option.
       sendPollingResult(subject, message, null);
   }
}
