<%@ page contentType="text/plain; charset=UTF-8" %><%
// The verification code of the registration form: a new four-digit number, kept in the session as
// "randomnumber" for type=reguser to compare with the one the user types back, and shown here.
String rand = String.valueOf(1000 + new java.security.SecureRandom().nextInt(9000));
session.setAttribute("randomnumber", rand);
out.print(rand);
%>
