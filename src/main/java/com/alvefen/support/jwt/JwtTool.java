/*
 * Runs a command-line check that parses one fixed compact JWT, prints it and validates it at a
 * fixed moment.
 */
package com.alvefen.support.jwt;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.cli.CommandLineTool;

import org.checkerframework.checker.nullness.qual.NonNull;

public class JwtTool extends CommandLineTool {
	
	public static void main(@NonNull String[] parms) {
		// Hands argument processing to CommandLineTool.main; the work for this tool is in the
		// handleRun override.
		CommandLineTool.main(parms);
	}
		

	@Override
	protected void handleRun() throws Exception {
		
		String encodedHeader="eyJhbGciOiJSUzI1NiIsImtpZCI6ImQyNWY4ZGJjZjk3ZGM3ZWM0MDFmMDE3MWZiNmU2YmRhOWVkOWU3OTIiLCJ0eXAiOiJKV1QifQ";
		String encodedPayload="eyJpc3MiOiJodHRwczovL2FjY291bnRzLmdvb2dsZS5jb20iLCJuYmYiOjE2NzcxODc4OTYsImF1ZCI6IjIwMzE4Njg5MzQ2MC00cjEzYnVuaTFldnRmYzZqMzNoOTZmdTFuMWdjbDAyci5hcHBzLmdvb2dsZXVzZXJjb250ZW50LmNvbSIsInN1YiI6IjEwNzgzNDk5MDI1MDY1OTcwNjg3MCIsImhkIjoic29sdXRpb25hcHBsaWFuY2UuY29tIiwiZW1haWwiOiJsY29ubHlAc29sdXRpb25hcHBsaWFuY2UuY29tIiwiZW1haWxfdmVyaWZpZWQiOnRydWUsImF6cCI6IjIwMzE4Njg5MzQ2MC00cjEzYnVuaTFldnRmYzZqMzNoOTZmdTFuMWdjbDAyci5hcHBzLmdvb2dsZXVzZXJjb250ZW50LmNvbSIsIm5hbWUiOiJMYXJyeSBDb25seSIsInBpY3R1cmUiOiJodHRwczovL2xoMy5nb29nbGV1c2VyY29udGVudC5jb20vYS9BR05teXhiUFNJdi1GRlBySF9QQlpkalRyZVZrVHo2U1Mzc2RiNE11ZHlocm1nPXM5Ni1jIiwiZ2l2ZW5fbmFtZSI6IkxhcnJ5IiwiZmFtaWx5X25hbWUiOiJDb25seSIsImlhdCI6MTY3NzE4ODE5NiwiZXhwIjoxNjc3MTkxNzk2LCJqdGkiOiI3N2VlNzk3MWJhN2QxOTk3YjEyNThkYzBhYThmOGNiNTZkMDNmYzc3In0";
		String encodedSignature="bFJj4NPDMeWA_T6-RFWVgWbeOFm78k3L0Aft7V6aPczucEjspuy9JMz-mLmTMiuUl4mJvyqVH8tdBwsFxdhH1tobvdHY3MqPWG4SOje4kMeDxCq2DoQUlLbpf6mmTTx57q14aiVGh1V7rOYbNKJ1eLW1JCyKomrkURvc4qNtNFBHkO3lNfCmf2QnqJ48mn7umB5forEQWwS1IOOEwZAxFcyk49Q74q8MtVhn4Pip_gLdfLAo40JMlNphByDuIHohbv6hcoEMTzujwDHGhE8qVilxVulxyYyfpi7yIkRN07gAdtQuywnJwfMQq2SmKxSDgF0j2Jg5p0igyMCGVedzTA";
		
		
		// Joins header, payload and signature with dots to form the compact token that Jwt parses.
		@NonNull Jwt jwt = new Jwt(ctx,encodedHeader+"."+encodedPayload+"."+encodedSignature);
		// Acts on the parsed payload, so it can only run after the Jwt has been built.
		jwt.payload().loadProviderInformation();
		stdout.println(Level.LOG, jwt);
		// Validates at a fixed epoch second rather than the current clock, so the outcome does not
		// depend on when the tool runs.
		JwtTime time = new JwtTime(1677188196L);
		jwt.assertValid(time.toInstant());
		
		// Reached only when none of the steps above threw; any exception leaves handleRun, which
		// declares throws Exception.
		returnCode = 0;
	}
	
	

}
