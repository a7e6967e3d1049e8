/*
 * Mirrors the child names of a watched ZooKeeper node into the shared Ram store under
 * ACCESS_BLACKLIST as one comma-joined string. The lazy Spring bean gets its Ram through the
 * "ramManager" qualifier or through the setter.
 */
package com.tellelio.access.blackwhitelist.zookeeper.listener;

import static com.tellelio.access.common.Constance.ACCESS_BLACKLIST;

import com.tellelio.access.zookeeper.ChildListener;
import com.tellelio.ram.Ram;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component("blacklistListener")
@Lazy(value=true)
public class BlacklistListener implements ChildListener{

	private @Autowired @Qualifier("ramManager") Ram ramManager;
	
	public void setRamManager(Ram ramManager) {
		this.ramManager = ramManager;
	}
	
	@Override
	public void childChanged(String path, List<String> children) {
		// A null or empty child list removes the key rather than storing an empty string; children
		// [a, b] are stored as "a,b".
		if(children != null && !children.isEmpty()){
			ramManager.setRam(ACCESS_BLACKLIST, 
					StringUtils.join(children, ","));
		}else{
			ramManager.removeRam(ACCESS_BLACKLIST);
		}
	}

}
