/*
 * Contract for clients that send a request and return a parsed reply.
 */
package site.obvoro.finance.bank.boc.base;

public interface IBankRequestClient<T  extends BankResponse>{

    T request();
}
