/*
 * Names the two environments a value can take: testing and production.
 */
package s.f.erp.remote.client.config;

public enum Ambiente
{
	TESTING,
	PRODUCCION;
}
