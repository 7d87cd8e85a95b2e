package com.belnonex.iflow.server.impl.actionagent;

import static org.junit.jupiter.api.Assertions.*;

import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.notificationadapters.emailadapter.intf.EmailAdapter;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.globalnotification.EmailMessage;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The escalation rule: the EscalationInterval-th empty answer in a row mails the server's address. */
class AgentTimerTaskTest {

	@Test
	void theEscalationIntervalthEmptyAnswerMailsTheServerAndStartsTheCountAgain() {
		List<EmailMessage> mails = new ArrayList<>();
		EmailAdapter mail = (EmailAdapter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { EmailAdapter.class },
				(p, m, a) -> { mails.add((EmailMessage) a[0]); return null; });
		SystemEnvironment.vTWFServerEmailAddress = "iflow@localhost";
		ActionAgent agent = new ActionAgent();
		agent.setName("@Http");
		agent.setRetryInterval(3600);
		agent.setEscalationInterval(3);
		WorkItemStruct wi = new WorkItemStruct();
		wi.workItemId = 11;

		AgentTimerTask task = new AgentTimerTask(agent, wi, new ServerEnvServices(null, null, mail, null, null));
		try {
			task.setNoOfTry(2, wi);
			assertEquals(2, task.getNoOfTry(wi));
			assertTrue(mails.isEmpty());
			task.setNoOfTry(3, wi);
			assertEquals(1, mails.size());
			assertArrayEquals(new String[] { "iflow@localhost" }, mails.get(0).tolist);
			assertTrue(mails.get(0).subject.contains("@Http"));
			assertEquals(0, task.getNoOfTry(wi));
		} finally {
			task.cancel();
		}
	}
}
